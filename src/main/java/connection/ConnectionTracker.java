/*
 * Binds Android services through one lazily created, process-wide instance, and refuses the bind
 * when the target package is stopped. bindService passes the caller's class name to bindWithCheck.
 * bindWithCheck asks PackageStopChecker about the intent's explicit component and returns false
 * without binding when that package is stopped. Otherwise it hands the call to
 * Context.bindService. unbindService goes straight to the context.
 */
package connection;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.util.Log;

import packagestate.PackageStopChecker;

public class ConnectionTracker {
    /**
     * volatile means a thread that sees a non-null value in the unlocked first check also sees a
     * fully built object.
     */
    private static volatile ConnectionTracker instance;
    private static final Object lock = new Object();

    private ConnectionTracker() {
    }

    /**
     * Double-checked locking. The outer check skips the lock once the instance exists, and the
     * inner check under the lock ensures that two racing threads create only one instance.
     */
    public static ConnectionTracker getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new ConnectionTracker();
                }
            }
        }
        return instance;
    }

    public boolean bindService(Context context, Intent intent, ServiceConnection connection, int flags) {
        return this.bindWithCheck(context, context.getClass().getName(), intent, connection, flags);
    }

    public void unbindService(Context context, ServiceConnection connection) {
        context.unbindService(connection);
    }

    // Refuses to bind to services of packages that are in the stopped state.
    public final boolean bindWithCheck(Context context, String name, Intent intent, ServiceConnection connection, int flags) {
        ComponentName component = intent.getComponent();
        // An intent with no explicit component skips the stopped check and always goes on to
        // bindService.
        boolean stopped = component != null && PackageStopChecker.isPackageStopped(context, component.getPackageName());
        if (stopped) {
            Log.w("ConnectionTracker", "Attempted to bind to a service in a STOPPED package.");
            return false;
        } else {
            return context.bindService(intent, connection, flags);
        }
    }
}
