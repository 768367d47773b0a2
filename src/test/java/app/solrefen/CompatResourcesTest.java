/*
 * Checks that CompatResources resolves an AppCompat colour state list and a vector drawable from
 * the app's resources under Robolectric. The primary dark text colour must default to opaque
 * white, and the back arrow must load as a platform VectorDrawable.
 */
package app.solrefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.drawable.VectorDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.syronor.pushtv.R;

@RunWith(RobolectricTestRunner.class)
public class CompatResourcesTest {
    @Test
    public void readsColourListAndDrawable() {
        final Context context = RuntimeEnvironment.getApplication();
        final int white = 0xffffffff;
        assertEquals(white, CompatResources.getColorStateList(context, R.color.abc_primary_text_material_dark).getDefaultColor());
        assertTrue(CompatResources.getDrawable(context, R.drawable.abc_ic_ab_back_material) instanceof VectorDrawable);
    }
}
