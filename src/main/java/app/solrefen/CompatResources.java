/*
 * Returns ColorStateLists and drawables with a compatibility path for devices below Android M. On
 * M and above color lists come straight from the Context; below M they are inflated from XML with
 * the Context's theme and cached per Context and resource id. Each cached entry records the
 * Configuration it was built under and is dropped when the Context's configuration no longer
 * equals it. One lock guards the cache, and a thread-local TypedValue avoids allocating one per
 * lookup.
 */
package app.solrefen;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;

import androidx.appcompat.widget.ResourceManagerInternal;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ColorStateListInflaterCompat;

import java.util.WeakHashMap;

public final class CompatResources {
    /**
     * Each thread gets its own reusable TypedValue, so isColorResource needs no locking.
     */
    private static final ThreadLocal<TypedValue> typedValueCache = new ThreadLocal<TypedValue>();
    /**
     * Weak keys let a Context be collected while still cached; its entries go with it.
     */
    private static final WeakHashMap<Context, SparseArray<CacheEntry>> colorListCache = new WeakHashMap<>(0);
    /**
     * WeakHashMap and SparseArray are not thread-safe, so every cache read and write goes through
     * this lock.
     */
    private static final Object cacheLock = new Object();

    private static void cacheColorList(Context context, int resId, ColorStateList list) {
        synchronized(cacheLock) {
            SparseArray<CacheEntry> entries = colorListCache.get(context);
            if (entries == null) {
                entries = new SparseArray<>();
                colorListCache.put(context, entries);
            }

            // append replaces any earlier entry for the same id, so the newest inflation wins.
            entries.append(resId, new CacheEntry(list, context.getResources().getConfiguration()));
        }
    }

    private static ColorStateList getCachedColorList(Context context, int resId) {
        synchronized(cacheLock) {
            SparseArray<CacheEntry> entries = colorListCache.get(context);
            if (entries != null && entries.size() > 0) {
                final CacheEntry entry = entries.get(resId);
                if (entry != null) {
                    // A configuration change such as rotation makes the entry stale; it is removed
                    // and null returned, so the caller inflates afresh.
                    if (entry.config.equals(context.getResources().getConfiguration())) {
                        return entry.colorList;
                    }

                    entries.remove(resId);
                }
            }

            return null;
        }
    }

    public static ColorStateList getColorStateList(Context context, int resId) {
        // From Android M the framework resolves themed color lists itself, so the cache is
        // bypassed entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.getColorStateList(resId);
        } else {
            ColorStateList csl = getCachedColorList(context, resId);
            if (csl != null) {
                return csl;
            } else {
                csl = inflateColorStateList(context, resId);
                if (csl != null) {
                    cacheColorList(context, resId, csl);
                    return csl;
                } else {
                    // Reached when the resource is a plain color value or XML inflation failed.
                    return ContextCompat.getColorStateList(context, resId);
                }
            }
        }
    }

    /**
     * Delegates to the AppCompat resource manager, which also handles vector and tinted drawables.
     */
    public static Drawable getDrawable(Context context, int resId) {
        return ResourceManagerInternal.get().getDrawable(context, resId);
    }

    private static TypedValue getTypedValue() {
        TypedValue tv = typedValueCache.get();
        if (tv == null) {
            tv = new TypedValue();
            typedValueCache.set(tv);
        }

        return tv;
    }

    private static ColorStateList inflateColorStateList(Context context, int resId) {
        // Plain color values have no XML to parse, so this returns null and the caller falls back
        // to ContextCompat.
        if (isColorResource(context, resId)) {
            return null;
        } else {
            Resources r = context.getResources();
            XmlResourceParser parser = r.getXml(resId);

            try {
                // Inflating with the Context's theme lets theme attribute references inside the
                // list resolve.
                return ColorStateListInflaterCompat.createFromXml(r, parser, context.getTheme());
            } catch (Exception e) {
                Log.e("AppCompatResources", "Failed to inflate ColorStateList, leaving it to the framework", e);
                // Failures are logged and turned into null so the caller uses the framework path
                // instead.
                return null;
            }
        }
    }

    private static boolean isColorResource(Context context, int resId) {
        Resources r = context.getResources();
        TypedValue value = getTypedValue();
        // resolveRefs is true, so a reference to another color resolves to its final value before
        // the type check.
        r.getValue(resId, value, true);
        // True for any of the color-int types, such as TYPE_INT_COLOR_ARGB8, which lies between
        // TYPE_FIRST_COLOR_INT and TYPE_LAST_COLOR_INT; a color list defined in XML resolves to a
        // string path and gives false.
        return value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT;
    }

    /**
     * Pairs a cached list with the Configuration it was created under for the staleness check.
     */
    private static class CacheEntry {
        final ColorStateList colorList;
        final Configuration config;

        CacheEntry(ColorStateList colorList, Configuration config) {
            this.colorList = colorList;
            this.config = config;
        }
    }
}
