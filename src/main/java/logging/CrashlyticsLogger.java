/*
 * Process-wide logger whose log method writes each message to logcat at debug level under one
 * fixed tag.
 */
package logging;

import android.util.Log;

/**
 * Shared logger that writes Crashlytics messages to logcat.
 */
public class CrashlyticsLogger {
    private static final String TAG = "FirebaseCrashlytics";

    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static final CrashlyticsLogger INSTANCE = new CrashlyticsLogger();

    private CrashlyticsLogger() {
    }

    public static CrashlyticsLogger getInstance() {
        return INSTANCE;
    }

    public void log(String msg) {
        Log.d(TAG, msg);
    }
}
