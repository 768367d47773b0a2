/*
 * Robolectric tests of MainActivity's start. They check the BootTask command it sends, the status
 * text built from BootTask's connection answer, and the setup screen it opens next, chosen by
 * whether a secret and a device id are stored. Each test gets a fresh server and a PreferenceStore
 * on the same application.
 */
package de.syronor.pushtv.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.purchase.PreferenceStore;
import de.syronor.pushtv.AppHost;
import de.syronor.pushtv.BootTask;
import de.syronor.pushtv.R;
import pushoverstub.PushoverServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private AppHost host;
    private PreferenceStore prefs;

    @Before
    public void setUp() {
        host = new AppHost(PushoverServer.start("user@example.com", "secret", null));
        prefs = new PreferenceStore(host.app);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private static String text(Activity activity) {
        return ((TextView) activity.findViewById(R.id.infoText)).getText().toString();
    }

    private Intent nextActivity() {
        // Takes the intent off the queue, so each call returns the next started activity.
        return shadowOf(host.app).getNextStartedActivity();
    }

    @Test
    public void startWithoutCredentialsShowsStatusStartsServiceAndSendsToLogin() {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first service started at setup is BootTask, with the command "start".
        final Intent service = shadowOf(host.app).getNextStartedService();
        assertEquals(BootTask.class.getName(), service.getComponent().getClassName());
        assertEquals("start", service.getStringExtra("command"));

        // The status text is built when BootTask answers with the connection state.
        Robolectric.buildService(BootTask.class, service).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        final String text = text(activity);
        // Nothing is stored, so user and device are reported missing, and the quota shows 10, the
        // value used when none is stored.
        assertTrue(text, text.startsWith("Benutzer nicht angegeben.\nGerätename ist nicht gesetzt."));
        assertTrue(text, text.contains("Die verbleibende Anzahl von Meldungen beträgt 10."));
        // The version line closes the status text.
        assertTrue(text, text.endsWith("App-Version: 1.98 (Build 64)"));

        assertEquals(LoginActivity.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void loggedInWithoutDeviceGoesOnToRegister() {
        final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(LoginActivity.class.getName(), nextActivity().getComponent().getClassName());

        // The login screen stored a secret and answered OK: the next missing step is the device.
        prefs.writeString("secret", "s3cret");
        shadowOf(controller.get()).receiveResult(new Intent(controller.get(), LoginActivity.class), Activity.RESULT_OK, new Intent());
        assertEquals(RegisterActivity.class.getName(), nextActivity().getComponent().getClassName());

        // A new start with a secret but no device id goes straight to registration.
        controller.pause().stop().destroy();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(RegisterActivity.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void connectionAnswerUpdatesStatusText() {
        // All four keys are set, so the status reports user and device as present.
        prefs.writeString("email", "user@example.com");
        prefs.writeString("secret", "s3cret");
        prefs.writeString("device", "tv1");
        prefs.writeString("device_id", "d1");
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        answer(activity, false);
        assertTrue(text(activity), text(activity).startsWith(
                "Benutzer 'user@example.com' ist angemeldet.\nGerätename 'tv1' ist registriert. "
                        + "Verbindung zum pushover.net Server ist nicht aktiv."));
        answer(activity, true);
        assertTrue(text(activity), text(activity).contains("Verbindung zum pushover.net Server ist aktiv."));
    }

    private static void answer(Activity activity, boolean connected) {
        // LocalBroadcastManager delivers through a main-looper handler, so the idle makes the
        // receiver run before the text is read.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
                new Intent("checkConnectionAnswer").putExtra("checkConnectionAnswer", connected));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
