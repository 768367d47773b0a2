/*
 * Drives the app's boot receiver and repeating alarm through broadcasts under Robolectric and
 * checks which BootTask command is queued and which alarm is set. The preferences written before
 * each broadcast choose the path. A boot with the alarm enabled queues delete_start and schedules
 * a half-hour repeating alarm, and a boot with no-boot set does neither. A fired alarm starts
 * BootTask, or starts nothing once the alarm is switched off.
 */
package de.syronor.pushtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class BootAlarmTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    /**
     * sendBroadcast only queues the delivery on the main looper; idling the looper runs the
     * receivers before the test inspects started services or alarms.
     */
    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bootStartsCleanServiceAndAlarm() {
        // commit() writes synchronously, so the receiver already sees the value.
        prefs.edit().putBoolean("prefs_alarm_app", true).commit();
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        final Intent start = shadowOf(app).getNextStartedService();
        assertEquals(BootTask.class.getName(), start.getComponent().getClassName());
        assertEquals("delete_start", start.getStringExtra("command"));
        assertEquals(AlarmManager.INTERVAL_HALF_HOUR, alarms.peekNextScheduledAlarm().interval);
        // The defaults keep the demo quota in force.
        assertEquals(10, prefs.getInt("restmenge", 1000));
        assertEquals("0", prefs.getString("prefs_toast", null));
    }

    @Test
    public void bootHonoursNoBootAndNoAlarm() {
        prefs.edit().putBoolean("prefs_noboot_app", true).commit();
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void alarmRelaunchesOrCancelsItself() {
        prefs.edit().putBoolean("prefs_alarm_app", true).commit();
        new Alarm().setAlarm(app);
        // fireAlarm delivers the alarm's PendingIntent at once, without moving time forward.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        final Intent start = shadowOf(app).getNextStartedService();
        assertEquals(BootTask.class.getName(), start.getComponent().getClassName());
        assertEquals("start", start.getStringExtra("command"));

        prefs.edit().putBoolean("prefs_alarm_app", false).commit();
        // The same alarm fires again after the preference is cleared; it must start nothing and
        // leave no alarm scheduled.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
