package de.syronor.pushtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import de.syronor.pushtv.database.AppDatabase;
import de.syronor.pushtv.ui.ToastActivity;
import push.Message2;
import pushoverstub.PushoverServer;

/** J6/J7: messages fetched on "!", stored, acknowledged and shown; the demo quota; ToastActivity. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    private final AppHost host = new AppHost(PushoverServer.start("tv@example.com", "pw", null));
    private final List<Boolean> connection = new ArrayList<>();
    private String secret;
    private String deviceId;

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void storesAcknowledgesAndShowsUntilTheQuotaEnds() {
        ShadowSettings.setCanDrawOverlays(true);
        register("0", 2);
        send("message=quiet&title=Low&priority=-1");
        connect();
        send("message=<b>Alarm</b> now&title=High&priority=1&html=1");

        // One "!" fetches both, stores both and acknowledges the highest id; only "High" is shown.
        host.await("overlay", () -> overlays().size() == 1);
        host.await("acknowledged", () -> pending() == 0);
        host.await("stored", () -> stored().size() == 2);
        final View overlay = overlays().get(0);
        assertEquals("High\nAlarm now\n", AppHost.visibleText(overlay));
        assertEquals(0xFFCC0000, ((ColorDrawable) overlay.getBackground()).getColor());
        assertEquals(Color.WHITE, ((TextView) overlay.findViewById(R.id.toast_text)).getCurrentTextColor());
        // Toaster hides it after 4.75 s; the skipped message never follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(overlays().isEmpty());

        prefs().edit().putString("prefs_toast", "2").commit();
        send("message=Door open&title=Door");
        final NotificationManager manager = host.app.getSystemService(NotificationManager.class);
        host.await("notification", () -> shadowOf(manager).getNotification(123457) != null);
        final Notification notification = shadowOf(manager).getNotification(123457);
        final View content = notification.bigContentView.apply(host.app, new FrameLayout(host.app));
        assertEquals("Door", ((TextView) content.findViewById(R.id.title)).getText().toString());
        assertEquals("Door open", ((TextView) content.findViewById(R.id.text)).getText().toString());
        assertEquals(0, prefs().getInt("restmenge", -1));

        // The third "!" finds the quota used up: the user is told, the socket stops, nothing is fetched.
        send("message=Too many");
        launchStarted();
        assertEquals(host.app.getString(R.string.verbindung_maximale_anzahl),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        host.await("stopped", () -> !connection.get(connection.size() - 1));
        host.settle(300);
        assertEquals(1, pending());
        assertEquals(3, stored().size());
    }

    @Test
    public void toastModeGoesThroughToastActivity() {
        ShadowSettings.setCanDrawOverlays(true);
        register("1", 2);
        connect();
        send("message=Kettle done&title=Kitchen");

        // In toast mode BootTask hands the message to ToastActivity by id; it shows a system toast.
        final ToastActivity toastActivity = launchStarted();
        host.await("toast", () -> ShadowToast.getLatestToast() != null);
        final View toast = ShadowToast.getLatestToast().getView();
        assertEquals("Kitchen", ((TextView) toast.findViewById(R.id.toast_title)).getText().toString());
        assertEquals("Kettle done", ((TextView) toast.findViewById(R.id.toast_text)).getText().toString());
        assertTrue(toastActivity.isFinishing());

        // Without the overlay permission SpecialToast passes the stored id on to ToastActivity's dialog.
        ShadowSettings.setCanDrawOverlays(false);
        send("message=Tea ready&title=Kitchen");
        launchStarted();
        launchStarted();
        host.await("dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Kitchen", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("Tea ready", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        Robolectric.buildActivity(ToastActivity.class, ToastActivity.createIntent(host.app, 99, true)).setup();
        host.await("error dialog", () -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .startsWith("Interner Fehler"));
    }

    private ToastActivity launchStarted() {
        host.await("activity start", () -> shadowOf(host.app).peekNextStartedActivity() != null);
        return host.launchNext(ToastActivity.class);
    }

    /** A registered device with its credentials stored. */
    private void register(String toastMode, int restmenge) {
        secret = call("POST", "/1/users/login.json", "email=tv@example.com&password=pw").optString("secret");
        deviceId = call("POST", "/1/devices.json", "secret=" + secret + "&name=tv&os=O").optString("id");
        prefs().edit().putString("secret", secret).putString("device_id", deviceId)
                .putString("prefs_toast", toastMode).putInt("restmenge", restmenge).commit();
    }

    /** BootTask started as the app does, and logged in to the stand-in. */
    private void connect() {
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                connection.add(intent.getBooleanExtra("checkConnectionAnswer", false));
            }
        }, new IntentFilter("checkConnectionAnswer"));
        BootTask.launch(host.app);
        // Once the login is through, a ping from the server comes back as a second "connected".
        host.await("login", () -> {
            host.server.sendPing();
            return connection.stream().filter(c -> c).count() >= 2;
        });
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(host.app);
    }

    private List<View> overlays() {
        final WindowManager manager = host.app.getSystemService(WindowManager.class);
        return ((ShadowWindowManagerImpl) Shadow.extract(manager)).getViews();
    }

    /** Room refuses queries on the main thread. */
    private List<Message2> stored() {
        return CompletableFuture.supplyAsync(() -> AppDatabase.getInstance(host.app).getMessageDao().getAll()).join();
    }

    private int pending() {
        return call("GET", "/1/messages.json?secret=" + secret + "&device_id=" + deviceId, null)
                .optJSONArray("messages").length();
    }

    private void send(String form) {
        call("POST", "/1/messages.json", "token=" + host.server.appToken() + "&user=" + host.server.userKey() + "&" + form);
    }

    private JSONObject call(String method, String path, String form) {
        try {
            final HttpURLConnection c = (HttpURLConnection) new URL(host.server.apiUrl() + path).openConnection();
            c.setRequestMethod(method);
            if (form != null) {
                c.setDoOutput(true);
                c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (IOException | JSONException e) {
            throw new AssertionError(e);
        }
    }
}
