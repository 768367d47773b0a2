/*
 * Robolectric tests of SettingsActivity and its SettingsFragment, working on the app's default
 * SharedPreferences. A test seeds values with commit(), then open() builds the activity and keeps
 * its fragment. shown() runs pending main-looper work before reading the window's visible text.
 * They check summaries, the restmenge entry, the alarm and service started by two entries, and
 * navigation into a nested screen and back. close() tears the activity down after each test.
 */
package de.syronor.pushtv.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import de.syronor.pushtv.Alarm;
import de.syronor.pushtv.AppHost;
import de.syronor.pushtv.BootTask;
import de.syronor.pushtv.R;
import de.syronor.pushtv.ui.skulist.OnboardingActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * The same default preferences file that the fragment's entries read and write, so a test can
     * seed values and check stored results.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private ActivityController<SettingsActivity> controller;
    /**
     * Taken once in open(); after navigation its findPreference answers for the screen shown, not
     * only the first one.
     */
    private SettingsFragment settings;

    private SettingsActivity open() {
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        // The fragment is found by its layout id in the activity's framework fragment manager.
        settings = (SettingsFragment) controller.get().getFragmentManager().findFragmentById(R.id.settings_fragment);
        return controller.get();
    }

    private String shown() {
        // Idling first lets posted summary and screen changes reach the views before their text is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return AppHost.visibleText(controller.get().getWindow().getDecorView());
    }

    // Detaching the screens also empties SettingsFragment's static fragment stack for the next test.
    @After
    public void close() {
        // Null when a test never called open(), as in onboardingMarksDone.
        if (controller != null) {
            // Runs the lifecycle in Android's order down to destroy.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void showsPreferencesWithSummaries() {
        // commit() writes at once, so open() sees these values; priority "2" shows as "Notfall
        // (2)".
        prefs.edit().putString("email", "user@example.com").putString("device", "tv1")
                .putString("prefs_toast", "1").putString("min_message_priority", "2").commit();
        open();
        final String text = shown();
        // The text itself is the failure message, to show what was on screen.
        assertTrue(text, text.contains("Konto") && text.contains("System Toast") && text.contains("Notfall (2)"));
        assertEquals("user@example.com", settings.findPreference("email").getSummary());
        assertEquals("tv1", settings.findPreference("device").getSummary());
        // No purchase: the demo count is the default and shown.
        final Preference restmenge = settings.findPreference("restmenge");
        assertTrue(restmenge.isVisible());
        assertEquals("10 Meldungen", restmenge.getSummary());
        // The stored value starts empty here, so the 10 read after open() is the default written
        // as an int.
        assertEquals(10, prefs.getInt("restmenge", 0));

        ((ListPreference) settings.findPreference("prefs_toast")).setValue("2");
        assertEquals("Notification", settings.findPreference("prefs_toast").getSummary());
    }

    @Test
    public void restmengeHiddenWhenUnlimitedAndStoredAsInt() {
        // 1000 is the unlimited count, at which the entry is hidden.
        prefs.edit().putInt("restmenge", 1000).commit();
        open();
        final EditTextPreference restmenge = (EditTextPreference) settings.findPreference("restmenge");
        assertFalse(restmenge.isVisible());
        // Text input is stored as an int: "7" becomes 7.
        restmenge.setText("7");
        assertEquals(7, prefs.getInt("restmenge", 0));
        // Non-numeric text is not stored; the earlier 7 stays.
        restmenge.setText("sieben");
        assertEquals(7, prefs.getInt("restmenge", 0));
    }

    @Test
    public void alarmAndInactiveEntries() {
        open();
        // Schedules a repeating alarm every half hour whose PendingIntent targets Alarm.
        settings.findPreference("prefs_alarm_app").performClick();
        final ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_HALF_HOUR, alarm.interval);
        assertEquals(Alarm.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // Starts BootTask as a service with command "start".
        settings.findPreference("prefs_inactive").performClick();
        final Intent start = shadowOf(app).getNextStartedService();
        assertEquals(BootTask.class.getName(), start.getComponent().getClassName());
        assertEquals("start", start.getStringExtra("command"));
    }

    @Test
    public void nestedScreenEditsOverSamePrefsAndBackReturns() {
        prefs.edit().putString("email", "user@example.com").commit();
        open();
        // Kept to prove that back brings the same top screen object, not a new one.
        final Preference top = settings.findPreference("email");
        // Opens the nested screen, which has the email entry but not Anzeigevariante.
        settings.findPreference("konto").performClick();
        String text = shown();
        assertTrue(text, text.contains("user@example.com") && !text.contains("Anzeigevariante"));
        final Preference email = settings.findPreference("email");
        // A distinct Preference object: the nested screen has its own entries over the same
        // preferences.
        assertNotSame(top, email);

        email.performClick();
        shown();
        // The latest dialog is the email entry's editor; android.R.id.edit is its text field.
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText("neu@example.com");
        // The positive button stores the text and refreshes the summary on the nested screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(shown().contains("neu@example.com"));
        assertEquals("neu@example.com", prefs.getString("email", null));

        // The nested screen is popped on key-up while a screen is on the back stack, so both
        // events are sent and the activity must not finish.
        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        text = shown();
        assertTrue(text, text.contains("Anzeigevariante"));
        assertFalse(controller.get().isFinishing());
        assertSame(top, settings.findPreference("email"));

        // Recreated, the activity finds its screens' container again.
        controller.recreate();
        // Anzeigevariante shows after recreation, which needs the screens' fixed container id.
        assertTrue(shown().contains("Anzeigevariante"));
    }

    @Test
    public void onboardingMarksDone() {
        // Setting up the onboarding activity alone stores onboarding as true.
        Robolectric.buildActivity(OnboardingActivity.class).setup();
        assertTrue(prefs.getBoolean("onboarding", false));
    }
}
