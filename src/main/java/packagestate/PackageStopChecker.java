package packagestate;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Tells whether an installed package is in the stopped state.
 */
public final class PackageStopChecker {
    private PackageStopChecker() {
    }

    /**
     * Reads ApplicationInfo.FLAG_STOPPED of the package. An unknown package is not stopped.
     */
    public static boolean isPackageStopped(Context context, String packageName) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
            return (info.flags & ApplicationInfo.FLAG_STOPPED) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
