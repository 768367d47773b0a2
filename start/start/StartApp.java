/*
 * Two Robolectric runs, phone and television, differ only in device qualifiers, the TV feature and
 * launcher category; both go through start(). start() resolves and builds the launch activity,
 * then follows the first activity it starts, calling show() after each. show() prints text and
 * writes files named by run and step, such as target/start/tv-1.png and tv-2.png. Native graphics
 * mode lets the screens draw real pixels.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import de.syronor.pushtv.AppHost;
import pushoverstub.PushoverServer;

/**
 * The start example: does the host's part only. It starts the Pushover server stand-in, resolves
 * the manifest's launcher intent and launches that activity as Android would, runs what the app
 * starts, prints the visible text of each screen and saves a PNG of it in target/start/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    @Config(qualifiers = "w800dp-h480dp-land-mdpi")
    public void phone() throws Exception {
        // A phone-sized landscape screen with the plain launcher category.
        start(Intent.CATEGORY_LAUNCHER, "phone");
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
    public void television() throws Exception {
        // Set before start(), so the app and intent resolution see a television.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_TELEVISION, true);
        start(Intent.CATEGORY_LEANBACK_LAUNCHER, "tv");
    }

    private static void start(String category, String name) throws Exception {
        final AppHost host = new AppHost(PushoverServer.start("user@example.com", "secret", null));
        // setPackage limits resolution to this app's own manifest.
        final Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(category).setPackage(host.app.getPackageName());
        // If no activity matches the category, resolved is null and the next line throws.
        final ResolveInfo resolved = host.app.getPackageManager().resolveActivity(launch, 0);
        // Makes the intent explicit, so the activity gets the intent it was resolved from.
        launch.setClassName(resolved.activityInfo.packageName, resolved.activityInfo.name);
        System.out.println("== " + name + ": " + resolved.activityInfo.name);

        // asSubclass throws ClassCastException if the named class is not an Activity.
        final Activity activity = Robolectric.buildActivity(
                Class.forName(resolved.activityInfo.name).asSubclass(Activity.class), launch).setup().get();
        host.settle(500);
        show(activity, name + "-1");

        // The app sends a user without credentials on to the login screen.
        final Intent next = shadowOf(host.app).getNextStartedActivity();
        System.out.println("-> started " + next.getComponent().getClassName());
        final Activity login = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        host.settle(200);
        show(login, name + "-2");
        host.stop();
    }

    private static void show(Activity activity, String file) throws IOException {
        final View screen = activity.getWindow().getDecorView();
        System.out.println(AppHost.visibleText(screen));
        // The latest dialog may belong to an earlier screen, hence the isShowing check.
        final Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("[Dialog] " + AppHost.visibleText(dialog.getWindow().getDecorView()));
        }
        // Bitmap.createBitmap rejects a zero size, so an unlaid-out view still yields a 1 by 1
        // image.
        final Bitmap bitmap = Bitmap.createBitmap(Math.max(screen.getWidth(), 1), Math.max(screen.getHeight(), 1), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        final File out = new File("target/start/" + file + ".png");
        // Creates target/start under the working directory.
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("(saved " + out + ")");
    }
}
