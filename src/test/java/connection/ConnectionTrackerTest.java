/*
 * Tests that ConnectionTracker.bindService refuses to bind to a package that the package manager
 * marks as stopped and binds normally otherwise. A fake package with FLAG_STOPPED is installed in
 * Robolectric's package manager. Binding to a service in it must return false and record no
 * connection, while binding to a class in the app's own package succeeds and records one.
 */
package connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.IBinder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTrackerTest {
    @Test
    public void refusesStoppedPackageAndBindsOthers() {
        final Application app = RuntimeEnvironment.getApplication();
        final PackageInfo stopped = new PackageInfo();
        stopped.packageName = "com.example.stopped";
        stopped.applicationInfo = new ApplicationInfo();
        stopped.applicationInfo.packageName = stopped.packageName;
        // Android sets FLAG_STOPPED on an app that has been force-stopped or never launched.
        stopped.applicationInfo.flags = ApplicationInfo.FLAG_STOPPED;
        shadowOf(app.getPackageManager()).installPackage(stopped);
        // The callbacks stay empty because the test checks only the number of bound connections.
        final ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        final ConnectionTracker tracker = ConnectionTracker.getInstance();
        assertFalse(tracker.bindService(app, new Intent().setClassName(stopped.packageName, "a.Service"),
                connection, Context.BIND_AUTO_CREATE));
        // The application shadow records each bindService call the framework accepted.
        assertEquals(0, shadowOf(app).getBoundServiceConnections().size());
        assertTrue(tracker.bindService(app, new Intent().setClassName(app, "a.Service"), connection, Context.BIND_AUTO_CREATE));
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
    }
}
