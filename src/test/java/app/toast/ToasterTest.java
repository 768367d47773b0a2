/*
 * Checks that the Toaster singleton keeps a shown overlay toast on screen until it hides, even
 * when a toast with an earlier timestamp is queued in the meantime. The views on screen are read
 * from Robolectric's window manager shadow. Time is moved forward on the paused main looper to
 * pass each toast's display period.
 */
package app.toast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

/** The overlay queue keeps a shown toast first until it is hidden. */
@RunWith(RobolectricTestRunner.class)
public class ToasterTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void anOlderToastWaitsUntilTheShownOneIsHidden() throws Exception {
        // Clearing the private static instance by reflection gives this test a new Toaster with no
        // queue state left from other tests.
        final Field instance = Toaster.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The shadow reports the draw-over-other-apps permission as granted.
        ShadowSettings.setCanDrawOverlays(true);

        final SpecialToast shown = new SpecialToast(app);
        shown.show();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList(shown.getView()), overlays());

        // A toast stamped earlier (a clock set back) arrives while the first one is on screen.
        final SpecialToast older = new SpecialToast(app);
        // 60000 ms puts the new toast one minute before the shown one, so ordered by timestamp
        // alone it would sort ahead of it.
        older.getConfig().timestamp = shown.getConfig().timestamp - 60000;
        Toaster.getInstance().enqueue(older);
        // Traced in time: after 2 s the first toast is still up; at 5 s in total it has gone and
        // the older one shows; 6 s later nothing is left.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(Collections.singletonList(shown.getView()), overlays());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(Collections.singletonList(older.getView()), overlays());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(overlays().isEmpty());
    }

    /**
     * The views currently added to the window manager, as its Robolectric shadow records them.
     */
    private List<View> overlays() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews();
    }
}
