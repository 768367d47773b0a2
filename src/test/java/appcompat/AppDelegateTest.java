/*
 * Checks that AppDelegate can host an activity's content and that its static list of weak
 * references tracks live delegates. One delegate inflates the login layout into an activity and
 * another wraps a dialog. Destroying the first must drop only that one from the list.
 */
package appcompat;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import de.syronor.pushtv.R;

@RunWith(RobolectricTestRunner.class)
public class AppDelegateTest {
    @Test
    public void delegateSetsLayoutAndLeavesLiveListOnDestroy() throws Exception {
        final Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        activity.setTheme(R.style.AppTheme);
        final AppDelegate delegate = AppDelegate.create(activity, null);
        delegate.onCreate(null);
        delegate.setContentView(R.layout.activity_login);
        assertTrue(delegate.findViewById(R.id.btn_ok) instanceof Button);

        final AppDelegate other = AppDelegate.create(new Dialog(activity, R.style.AppTheme), null);
        other.onCreate(null);
        assertTrue(live().contains(delegate) && live().contains(other));
        delegate.onDestroy();
        assertFalse(live().contains(delegate));
        assertTrue(live().contains(other));
    }

    /**
     * Reads the private static delegates field by reflection and dereferences each weak reference;
     * a referent already collected adds null, which never matches a delegate in contains().
     */
    private static List<AppDelegate> live() throws ReflectiveOperationException {
        final Field field = AppDelegate.class.getDeclaredField("delegates");
        field.setAccessible(true);
        final List<AppDelegate> live = new ArrayList<>();
        for (Object ref : (Iterable<?>) field.get(null)) {
            live.add(((WeakReference<AppDelegate>) ref).get());
        }
        return live;
    }
}
