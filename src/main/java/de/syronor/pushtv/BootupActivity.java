package de.syronor.pushtv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.preference.PreferenceManager;

import app.purchase.PreferenceStore;

/* 
 * Receiver for ACTION_BOOT_COMPLETED
 * Starts BootTask and, if enabled, the alarm
 */
public class BootupActivity extends BroadcastReceiver {

    private Alarm alarm;

    public BootupActivity() {
        // Used only to schedule; canceling happens in Alarm's own receiver.
        this.alarm = new Alarm();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("BootupActivity", "BootupActivity initiated");

        // Standardwerte setzen, bestehende Einstellungen bleiben erhalten
        PreferenceManager.setDefaultValues(context, R.xml.prefs, false);

        // Get action of intent
        String action = intent.getAction();
        // Matches by suffix, not equality. A null action is ignored.
        if (action != null && action.endsWith(android.content.Intent.ACTION_BOOT_COMPLETED)) {
            Log.d("BootupActivity", "... mit ACTION_BOOT_COMPLETED");

            PreferenceStore prefs = new PreferenceStore(context);
            boolean isPrefNoboot = prefs.readBoolean("prefs_noboot_app", false);
            boolean isPrefAlarm = prefs.readBoolean("prefs_alarm_app", false);

            // Nur starten, wenn der Start nach dem Boot nicht deaktiviert wurde
            if (!isPrefNoboot) {
                // The clean start may discard offline messages before connecting.
                BootTask.launchService(context, true);
            }

            /*
             * If preference is selected, start the alarm
             */
            if (isPrefAlarm) {
                // setAlarm reads the alarm preference again itself.
                alarm.setAlarm(context);
            }
        }
    }
}
