/*
 * Each test gets a new AppHost on a fresh server holding one account. The host signs in with a
 * device before each test, and afterward it stops all services and the server. The tests start,
 * stop and restart BootTask through its launch helpers and screen broadcasts. They then poll
 * AppHost until the connection reports, the stored messages or the server's pending count reach
 * the expected state. Messages go in through the server's public send call, so a delivery covers
 * notice, fetch, storage and acknowledgement.
 */
package de.syronor.pushtv;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.purchase.PreferenceStore;
import de.syronor.pushtv.ui.MainActivity;
import pushoverstub.PushoverServer;

/** The live connection and the clean start of BootTask against the Pushover stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    /**
     * JUnit builds a new test instance for each test, so every test gets its own server and host.
     */
    private final AppHost host = new AppHost(PushoverServer.start("tv@example.com", "pw", null));
    private final PreferenceStore prefs = new PreferenceStore(host.app);

    @Before
    public void signIn() {
        host.signIn("tv@example.com", "pw", "tv");
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void connectsAndFetchesStoresAcknowledgesOnNotice() {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final TextView info = main.findViewById(R.id.infoText);
        // Waits first for the activity's status text, then for the at least two true connection
        // reports that awaitLogin counts as a logged-in socket.
        host.await("connected", () -> info.getText().toString().contains("Server ist aktiv"));
        host.awaitLogin();

        host.send("message=Door open");
        host.await("stored", () -> host.stored().size() == 1);
        assertEquals("Door open", host.stored().get(0).message);
        // pending() reaching 0 shows that the app acknowledged the message on the server after
        // storing it.
        host.await("acknowledged", () -> host.pending() == 0);
    }

    @Test
    public void wrongCredentialsAreClearedAndTheSocketStops() {
        // A wrong secret together with a stored two-factor code: the login failure must clear the
        // code, the secret and the device id, and start the incorrect-credentials notice.
        prefs.writeString("secret", "wrong");
        prefs.writeString("tfa", "424242");
        BootTask.launch(host.app);
        // Read with the default "x", tfa becomes empty only once the app writes an empty value, so
        // this waits for the clearing.
        host.await("E", () -> prefs.readString("tfa", "x").isEmpty());
        assertEquals("", prefs.readString("secret", "x"));
        assertEquals("", prefs.readString("device_id", "x"));
        final Intent notice = shadowOf(host.app).getNextStartedActivity();
        assertEquals(host.app.getString(R.string.verbindung_inkorrekte_anmeldedaten), notice.getStringExtra("message"));
        // disconnected() holds once the latest connection report is false.
        host.await("stopped", host::disconnected);
    }

    @Test
    public void stopDisconnects() {
        BootTask.launch(host.app);
        host.awaitLogin();
        BootTask.requestStop(host.app);
        host.await("stopped", host::disconnected);

        // Nobody listens any more: the message stays on the server.
        host.send("message=Door open");
        // 500 ms gives any stray delivery time to land before the counts are checked.
        host.settle(500);
        assertEquals(1, host.pending());
        assertEquals(0, host.stored().size());
    }

    @Test
    public void cleanStartDropsWaitingMessagesOnlyWhenAsked() {
        host.send("message=Old news");
        // The second argument asks for the clean start; with ignore_offline_msgs unset, the
        // waiting message must survive it.
        BootTask.launchService(host.app, true);
        host.awaitLogin();
        assertEquals(1, host.pending());

        prefs.writeBoolean("ignore_offline_msgs", true);
        BootTask.launchService(host.app, true);
        host.await("dropped", () -> host.pending() == 0);
        // and the socket starts again
        host.states.clear();
        host.awaitLogin();
    }

    @Test
    public void wakeUpsWithTwoCleanStartsEndLoggedIn() {
        BootTask.launch(host.app);
        host.awaitLogin();
        // Screen on and user present arrive together: two restarts while a socket still connects.
        for (int round = 0; round < 20; round++) {
            // Each round expects exactly two more startSocket log lines, one per broadcast; with 5
            // logged now, for example, it waits for 7.
            final long starts = AppHost.logged("BootTask", "startSocket") + 2;
            host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
            host.app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
            host.await("restarts", () -> AppHost.logged("BootTask", "startSocket") == starts);
            // The short settle lets late events from the replaced sockets arrive before the
            // reports are cleared, so awaitLogin cannot pass on them.
            host.settle(100);
            host.states.clear();
            host.awaitLogin();
        }
    }

    @Test
    public void stopActionAndScreenBroadcastsRouteCommands() {
        BootTask.launch(host.app);
        host.runServices();
        // The first action of BootTask's last foreground notification must be a Stop button whose
        // intent carries the stop command.
        final Notification.Action stop = shadowOf(host.service(BootTask.class)).getLastForegroundNotification().actions[0];
        assertEquals("Stop", stop.title);
        assertEquals("stop", shadowOf(stop.actionIntent).getSavedIntent().getStringExtra("command"));

        // Screen off must queue stop, and screen on must queue delete_start, the same command a
        // boot queues.
        host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("stop", shadowOf(host.app).getNextStartedService().getStringExtra("command"));
        host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("delete_start", shadowOf(host.app).getNextStartedService().getStringExtra("command"));
    }
}
