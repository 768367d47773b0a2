/*
 * Robolectric tests of how BootTask fetches, stores, acknowledges and presents messages sent to
 * the local Pushover server. Each test signs the device in and sets the display mode and remaining
 * quota through register. It then starts BootTask with connect, posts messages with host.send as
 * form-encoded fields, and waits on the server's pending and stored lists. What the user would see
 * is read from the views added to the WindowManager for overlays, from the NotificationManager for
 * notifications, and from the toast, dialog and speech shadows. The tests use prefs_toast "0" for
 * overlays, "1" for ToastActivity and "2" for notifications.
 */
package de.syronor.pushtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

import de.syronor.pushtv.ui.ToastActivity;
import pushoverstub.PushoverServer;

/** Messages fetched on "!", stored, acknowledged and shown; the demo quota; ToastActivity. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    /**
     * JUnit builds a new instance for every test, so every test gets its own server, which
     * tearDown stops.
     */
    private final AppHost host = new AppHost(PushoverServer.start("tv@example.com", "pw", null));

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    @Config(shadows = PostedNotifications.class)
    public void storesAcknowledgesAndShowsUntilTheQuotaEnds() {
        ShadowSettings.setCanDrawOverlays(true);
        // Overlay mode, with a quota of two fetches.
        register("0", 2);
        // This message waits on the server before BootTask connects; its priority of -1 lets it be
        // fetched and stored but not shown.
        host.send("message=quiet&title=Low&priority=-1");
        connect();
        // Sent once connected, this message triggers the fetch; with html=1 the tags are dropped,
        // so the overlay shows "Alarm now".
        host.send("message=<b>Alarm</b> now&title=High&priority=1&html=1");

        // One "!" fetches both, stores both and acknowledges the highest id; only "High" is shown.
        host.await("overlay", () -> overlays().size() == 1);
        host.await("acknowledged", () -> host.pending() == 0);
        host.await("stored", () -> host.stored().size() == 2);
        final View overlay = overlays().get(0);
        assertEquals("High\nAlarm now\n", AppHost.visibleText(overlay));
        // Priority 1 gives this background colour and white text.
        assertEquals(0xFFCC0000, ((ColorDrawable) overlay.getBackground()).getColor());
        assertEquals(Color.WHITE, ((TextView) overlay.findViewById(R.id.toast_text)).getCurrentTextColor());
        // Toaster hides it after 4.75 s; the skipped message never follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(overlays().isEmpty());

        // commit writes at once, so notification mode is in place before the next message arrives.
        prefs().edit().putString("prefs_toast", "2").commit();
        // Cleared so the await below passes only on a later post whose icon is set.
        PostedNotifications.withIcon = false;
        host.send("message=Door open&title=Door");
        final NotificationManager manager = host.app.getSystemService(NotificationManager.class);
        // 123457 is the id the message notification is posted under; PostedNotifications watches
        // the same id.
        host.await("notification", () -> shadowOf(manager).getNotification(123457) != null);
        final Notification notification = shadowOf(manager).getNotification(123457);
        // The expanded RemoteViews are inflated into a throwaway FrameLayout so the title and text
        // can be read.
        final View content = notification.bigContentView.apply(host.app, new FrameLayout(host.app));
        assertEquals("Door", ((TextView) content.findViewById(R.id.title)).getText().toString());
        assertEquals("Door open", ((TextView) content.findViewById(R.id.text)).getText().toString());
        // The icon arrives after the notification was posted; it is posted again with the icon.
        host.await("icon posted", () -> PostedNotifications.withIcon);
        // The quota starts at 2; the first fetch (Low and High) takes it to 1, and this one (Door)
        // takes it to 0.
        assertEquals(0, prefs().getInt("restmenge", -1));

        // The third "!" finds the quota used up: the user is told, the socket stops, nothing is fetched.
        host.send("message=Too many");
        // With the quota at 0, an activity is started to tell the user; building it here makes its
        // dialog appear.
        launchStarted();
        assertEquals(host.app.getString(R.string.verbindung_maximale_anzahl),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        host.await("stopped", host::disconnected);
        host.settle(300);
        // The "Too many" message stays pending and unacknowledged; the three stored are Low, High
        // and Door.
        assertEquals(1, host.pending());
        assertEquals(3, host.stored().size());
    }

    @Test
    public void overlaysOfOneFetchAreShownOneAfterTheOther() {
        ShadowSettings.setCanDrawOverlays(true);
        register("0", 10);
        // Two messages wait before connecting so they arrive with the third in a single fetch.
        host.send("message=Left while away&title=Mail");
        host.send("message=Pizza is here&title=Door");
        connect();
        host.send("message=Ring&title=Bell");

        // All three come with one fetch, in the same millisecond; the queue shows them in turn.
        host.await("stored", () -> host.stored().size() == 3);
        host.await("overlay", () -> overlays().size() == 1);
        for (String shown : new String[] {"Mail\nLeft while away\n", "Door\nPizza is here\n", "Bell\nRing\n"}) {
            assertEquals(1, overlays().size());
            assertEquals(shown, AppHost.visibleText(overlays().get(0)));
            // Five seconds runs past each overlay's hide delay and brings the next one up; after
            // the third, nothing is left.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        }
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void speechEngineIsShutDownAfterSpeaking() {
        ShadowSettings.setCanDrawOverlays(true);
        register("0", 10);
        // Turns on speech and marks the voice data as ready, so BootTask creates a TextToSpeech
        // engine for the message.
        prefs().edit().putBoolean("prefs_quiet", true).putBoolean("prefs_tts", true).putBoolean("tts_ready", true).commit();
        connect();
        host.send("message=Kettle done&title=Kitchen");

        host.await("speech engine", () -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null);
        host.settle(100);
        final ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The engine reports itself ready, as the system does; it speaks and is released.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        host.await("engine released", tts::isShutdown);
        // The spoken text joins title and message with ": ".
        assertEquals("Kitchen: Kettle done", tts.getLastSpokenText());
    }

    @Test
    public void toastModeGoesThroughToastActivity() {
        ShadowSettings.setCanDrawOverlays(true);
        // Toast mode, with a quota of two.
        register("1", 2);
        connect();
        host.send("message=Kettle done&title=Kitchen");

        // In toast mode BootTask hands the message to ToastActivity by id; it shows a system toast.
        final ToastActivity toastActivity = launchStarted();
        host.await("toast", () -> ShadowToast.getLatestToast() != null);
        final View toast = ShadowToast.getLatestToast().getView();
        assertEquals("Kitchen", ((TextView) toast.findViewById(R.id.toast_title)).getText().toString());
        assertEquals("Kettle done", ((TextView) toast.findViewById(R.id.toast_text)).getText().toString());
        // ToastActivity finishes itself once the toast is shown.
        assertTrue(toastActivity.isFinishing());

        // Without the overlay permission SpecialToast passes the stored id on to ToastActivity's dialog.
        ShadowSettings.setCanDrawOverlays(false);
        host.send("message=Tea ready&title=Kitchen");
        // Two starts follow: BootTask's hand-off, then the one SpecialToast makes for the dialog;
        // each must be built for the message to reach the dialog.
        launchStarted();
        launchStarted();
        host.await("dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Kitchen", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("Tea ready", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Id 99 was never stored, so ToastActivity shows its internal-error dialog instead of a
        // message.
        Robolectric.buildActivity(ToastActivity.class, ToastActivity.createIntent(host.app, 99, true)).setup();
        host.await("error dialog", () -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .startsWith("Interner Fehler"));
    }

    private ToastActivity launchStarted() {
        // peekNextStartedActivity leaves the intent queued, so launchNext can still take it.
        host.await("activity start", () -> shadowOf(host.app).peekNextStartedActivity() != null);
        return host.launchNext(ToastActivity.class);
    }

    /** A registered device with its credentials stored. */
    private void register(String toastMode, int restmenge) {
        // Signs in with the device name "tv".
        host.signIn("tv@example.com", "pw", "tv");
        prefs().edit().putString("prefs_toast", toastMode).putInt("restmenge", restmenge).commit();
    }

    /** BootTask started as the app does, and logged in to the stand-in. */
    private void connect() {
        BootTask.launch(host.app);
        host.awaitLogin();
    }

    private SharedPreferences prefs() {
        // The default SharedPreferences, where register and the tests write prefs_toast, restmenge
        // and the speech flags.
        return PreferenceManager.getDefaultSharedPreferences(host.app);
    }

    /** Notes whether a message notification shows its icon when posted, as the system's copy would. */
    @Implements(NotificationManager.class)
    public static class PostedNotifications extends ShadowNotificationManager {
        /**
         * volatile, so a write made in notify is seen by the polling await whichever thread notify
         * runs on.
         */
        static volatile boolean withIcon;

        @Override
        @Implementation
        protected void notify(String tag, int id, Notification notification) {
            super.notify(tag, id, notification);
            // Only the message notification is inspected; other posts stop at the base shadow.
            if (id == 123457) {
                final View content = notification.bigContentView.apply(RuntimeEnvironment.getApplication(),
                        new FrameLayout(RuntimeEnvironment.getApplication()));
                // Each post overwrites the flag, so it reflects the latest post of the message
                // notification.
                withIcon = ((ImageView) content.findViewById(R.id.toast_image)).getDrawable() != null;
            }
        }
    }

    private List<View> overlays() {
        final WindowManager manager = host.app.getSystemService(WindowManager.class);
        // The shadow's view list holds every view currently added to the WindowManager, which here
        // are the overlays.
        return ((ShadowWindowManagerImpl) Shadow.extract(manager)).getViews();
    }
}
