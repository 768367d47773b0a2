/*
 * Drives a half-hourly wake-up that keeps BootTask running. When prefs_alarm_app is on, setAlarm
 * schedules repeated broadcasts to this same receiver. Each delivery relaunches BootTask, or
 * cancels the repetition once the preference has been switched off.
 */
package de.syronor.pushtv;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.purchase.Log2;
import app.purchase.PreferenceStore;

public class Alarm extends BroadcastReceiver {

    /**
     * Cancels the repeating alarm.
     */
    public void cancelAlarm(Context context) {
        Log2.debug("Alarm", "cancelAlarm");
        Intent intent = new Intent(context, Alarm.class);
        // Cancelling works only because this PendingIntent matches the scheduled one: same
        // receiver component, request code 0 and no extras.
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
    }

    /**
     * Schedules a repeating alarm every half hour, if enabled in the preferences.
     */
    public void setAlarm(Context context) {
        Log2.debug("Alarm", "setAlarm");
        PreferenceStore prefs = new PreferenceStore(context);
        boolean isPrefAlarm = prefs.readBoolean("prefs_alarm_app", false);
        if (isPrefAlarm) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(context, Alarm.class);
            PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
            // The first delivery is immediate, at the current wall-clock time, then one follows
            // every 30 minutes; RTC_WAKEUP wakes the device for each one.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), AlarmManager.INTERVAL_HALF_HOUR, alarmIntent);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log2.debug("Alarm", "Alarm empfangen");

        PreferenceStore prefs = new PreferenceStore(context);
        boolean isPrefAlarm = prefs.readBoolean("prefs_alarm_app", false);

        // The preference is re-read on each delivery, so switching it off stops the repeats at the
        // next firing.
        if(isPrefAlarm) {
            // (re)start service
            BootTask.launch(context);
        } else {
            // unset repeat
            cancelAlarm(context);
        }
    }
}
