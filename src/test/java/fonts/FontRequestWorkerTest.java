/*
 * A Robolectric test of FontRequestWorker.getFontAsync: a cached typeface returns at once and also
 * reaches the callback, while two pending requests for one key queue a single fetch that answers
 * both.
 */
package fonts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Looper;

import androidx.core.provider.FontRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FontRequestWorkerTest {
    @Test
    public void cachedTypefaceAtOnceAndPendingRequestsShareOneFetch() {
        final Context context = RuntimeEnvironment.getApplication();
        final List<FontRequestWorker.FontResult> results = new ArrayList<>();
        final FontRequest cached = new FontRequest("a.fonts", "a", "cached", Collections.emptyList());
        // The cache key is the request identifier plus "-" and the style, here 0.
        FontRequestWorker.TYPEFACE_CACHE.put(cached.getIdentifier() + "-0", Typeface.SERIF);
        assertSame(Typeface.SERIF, FontRequestWorker.getFontAsync(context, cached, 0, null, results::add));
        assertSame(Typeface.SERIF, results.remove(0).typeface);

        // Two pending requests for one key: one fetch, whose result reaches both callers.
        final FontRequest request = new FontRequest("a.fonts", "a", "new", Collections.emptyList());
        // Collects the fetch instead of running it, so both calls happen while it is pending.
        final List<Runnable> tasks = new ArrayList<>();
        // Returns null while the result is pending; the second call adds a caller, not a task.
        assertNull(FontRequestWorker.getFontAsync(context, request, 0, tasks::add, results::add));
        assertNull(FontRequestWorker.getFontAsync(context, request, 0, tasks::add, results::add));
        assertEquals(1, tasks.size());
        tasks.get(0).run();
        // The fetched result reaches the callers through the main looper, so it is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, results.size());
        assertSame(results.get(0), results.get(1));
        // No provider has the authority a.fonts.
        assertEquals(-1, results.get(0).resultCode);
    }
}
