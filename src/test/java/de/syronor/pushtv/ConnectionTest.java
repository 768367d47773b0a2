package de.syronor.pushtv;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import app.purchase.PreferenceStore;
import de.syronor.pushtv.database.AppDatabase;
import de.syronor.pushtv.ui.MainActivity;
import push.Message2;
import pushoverstub.PushoverServer;

/** J5 live connection and J8 clean start of BootTask against the Pushover stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    private final AppHost host = new AppHost(PushoverServer.start("tv@example.com", "pw", null));
    private final PreferenceStore prefs = new PreferenceStore(host.app);
    /** Every connection state BootTask reports, in order. */
    private final List<Boolean> states = new CopyOnWriteArrayList<>();

    @Before
    public void signIn() {
        host.signIn("tv@example.com", "pw", "tv");
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getBooleanExtra("checkConnectionAnswer", false));
            }
        }, new IntentFilter("checkConnectionAnswer"));
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void connectsAndFetchesStoresAcknowledgesOnNotice() {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final TextView info = main.findViewById(R.id.infoText);
        host.await("connected", () -> info.getText().toString().contains("Server ist aktiv"));
        awaitLogin();

        send("Door open");
        host.await("stored", () -> stored().size() == 1);
        assertEquals("Door open", stored().get(0).message);
        host.await("acknowledged", () -> pending() == 0);
    }

    @Test
    public void wrongCredentialsAreClearedAndTheSocketStops() {
        prefs.writeString("secret", "wrong");
        prefs.writeString("tfa", "424242");
        BootTask.launch(host.app);
        host.await("E", () -> prefs.readString("tfa", "x").isEmpty());
        assertEquals("", prefs.readString("secret", "x"));
        assertEquals("", prefs.readString("device_id", "x"));
        final Intent notice = shadowOf(host.app).getNextStartedActivity();
        assertEquals(host.app.getString(R.string.verbindung_inkorrekte_anmeldedaten), notice.getStringExtra("message"));
        host.await("stopped", this::disconnected);
    }

    @Test
    public void stopDisconnects() {
        BootTask.launch(host.app);
        awaitLogin();
        BootTask.requestStop(host.app);
        host.await("stopped", this::disconnected);

        // Nobody listens any more: the message stays on the server.
        send("Door open");
        host.settle(500);
        assertEquals(1, pending());
        assertEquals(0, stored().size());
    }

    @Test
    public void cleanStartDropsWaitingMessagesOnlyWhenAsked() {
        send("Old news");
        BootTask.launchService(host.app, true);
        awaitLogin();
        assertEquals(1, pending());

        prefs.writeBoolean("ignore_offline_msgs", true);
        BootTask.launchService(host.app, true);
        host.await("dropped", () -> pending() == 0);
        // and the socket starts again
        states.clear();
        awaitLogin();
    }

    /** The stand-in pings only logged-in sockets; each ping comes back as a "connected" report. */
    private void awaitLogin() {
        host.await("login", () -> {
            host.server.sendPing();
            return states.stream().filter(s -> s).count() >= 2;
        });
    }

    private boolean disconnected() {
        return !states.isEmpty() && !states.get(states.size() - 1);
    }

    private List<Message2> stored() {
        try {
            return Executors.newSingleThreadExecutor().submit(() -> AppDatabase.getInstance(host.app).getMessageDao().getAll()).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The messages the stand-in still holds for this device. */
    private int pending() {
        return call("GET", "/1/messages.json?secret=" + prefs.readString("secret", "")
                + "&device_id=" + prefs.readString("device_id", ""), null).optJSONArray("messages").length();
    }

    private void send(String message) {
        call("POST", "/1/messages.json", "token=" + host.server.appToken() + "&user=" + host.server.userKey() + "&message=" + message);
    }

    private JSONObject call(String method, String path, String form) {
        try {
            final HttpURLConnection c = (HttpURLConnection) new URL(host.server.apiUrl() + path).openConnection();
            c.setRequestMethod(method);
            if (form != null) {
                c.setDoOutput(true);
                c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
            }
            return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
