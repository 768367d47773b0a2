/*
 * Robolectric tests of two prompts MainActivity raises at start. One is the dialog asking for the
 * overlay permission, whose positive button opens the system settings with request code 3. The
 * other is the text-to-speech data check, with request code 1000. Results are fed back with
 * receiveResult and checked through the dialogs shown, the services and activities started, and
 * the tts_ready setting; started and shown find the intent or dialog a step produced.
 */
package de.syronor.pushtv.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowResolveInfo;
import org.robolectric.shadows.ShadowSettings;

import de.syronor.pushtv.AppHost;
import de.syronor.pushtv.BootTask;
import de.syronor.pushtv.R;
import pushoverstub.PushoverServer;

/** The overlay-permission prompt and its result (request 3), the TTS data check (request 1000). */
@RunWith(RobolectricTestRunner.class)
public class PermissionPromptTest {
    private final AppHost host = new AppHost(PushoverServer.start("user@example.com", "secret", null));

    @After
    public void stop() {
        host.stop();
    }

    private static Intent started(ShadowActivity activity, int request) {
        ShadowActivity.IntentForResult next;
        // Takes each recorded startActivityForResult off the queue until one carries the request
        // code; entries before it are dropped, and running out throws AssertionError.
        while ((next = activity.getNextStartedActivityForResult()) != null) {
            if (next.requestCode == request) {
                return next.intent;
            }
        }
        throw new AssertionError("nothing started for request " + request);
    }

    private static AlertDialog shown(Activity activity, int message) {
        // Goes through every dialog shown so far and returns the first AlertDialog still showing
        // whose message equals the string resource, or null.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog instanceof AlertDialog
                    && activity.getString(message).equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    @Test
    public void overlayPromptOpensTheSettingsAndTheirResultWarnsAndRelaunchesBootTask() {
        ShadowSettings.setCanDrawOverlays(false);
        final Intent overlaySettings = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + host.app.getPackageName()));
        // Registers an activity that answers the overlay-settings intent; without it, as in the
        // second test, no prompt is shown.
        shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(overlaySettings,
                ShadowResolveInfo.newResolveInfo("Settings", "com.android.settings", "com.android.settings.Overlay"));
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        shown(main, R.string.permission_screen_over).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the click posted to the main looper before the started intent is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        final Intent settings = started(shadowOf(main), 3);
        // filterEquals compares action, data, type, class and categories, so the package URI must
        // match but extras are ignored.
        assertTrue(overlaySettings.filterEquals(settings));

        // Cleared so the next started service is the one started after the result.
        shadowOf(host.app).clearStartedServices();
        // A cancelled result with the permission still denied shows the follow-up warning and
        // starts BootTask again.
        shadowOf(main).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertNotNull(shown(main, R.string.permission_screen_over1));
        assertEquals(BootTask.class.getName(), shadowOf(host.app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void failingVoiceCheckStartsTheInstallAndPassingOneSetsTtsReady() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.app);
        // With speech turned on, MainActivity starts the voice data check.
        prefs.edit().putBoolean("prefs_tts", true).commit();
        ShadowSettings.setCanDrawOverlays(false);
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Overlays are not allowed, but nothing answers the overlay settings here: no prompt.
        assertNull(shown(main, R.string.permission_screen_over));

        final Intent check = started(shadowOf(main), 1000);
        assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.getAction());
        shadowOf(main).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL, null);
        Intent next;
        do {
            // Skips any other activity started along the way until the install intent comes up.
            next = shadowOf(main).getNextStartedActivity();
        } while (!TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA.equals(next.getAction()));
        // With a default of true, this passes only if false was stored.
        assertFalse(prefs.getBoolean("tts_ready", true));

        // A passing check stores tts_ready as true; the default of false rules out the unset case.
        shadowOf(main).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
        assertTrue(prefs.getBoolean("tts_ready", false));
    }
}
