/*
 * Abstract base for a delegate that takes an activity's or dialog's lifecycle, content view,
 * action bar and menu calls, while the two create factories pick the concrete implementation. Live
 * instances are tracked in a static set of weak references under one lock, so register and
 * unregister can run from any thread and tracking never keeps a delegate alive. Most members are
 * abstract; setTheme and attachBaseContext are empty hooks, and wrapContext passes the context
 * through attachBaseContext unchanged.
 */
package appcompat;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.collection.ArraySet;

import java.lang.ref.WeakReference;
import java.util.Iterator;

public abstract class AppDelegate {
    private static final Object lock = new Object();
    /**
     * Weak references compare by identity, so the set alone cannot spot a second entry for the
     * same delegate; register relies on removeStale for that.
     */
    private static final ArraySet<WeakReference<AppDelegate>> delegates = new ArraySet<>();
    /**
     * getLocalNightMode returns the same MODE_NIGHT_UNSPECIFIED unless overridden.
     */
    private static int defaultNightMode = AppCompatDelegate.MODE_NIGHT_UNSPECIFIED;

    /**
     * Package-private, so only classes in this package can subclass it.
     */
    AppDelegate() {
    }

    /**
     * Clearing any existing entry for this delegate first keeps at most one reference per
     * delegate; the synchronized block in removeStale reenters the same lock.
     */
    static void register(AppDelegate delegate) {
        synchronized(lock) {
            removeStale(delegate);
            delegates.add(new WeakReference<>(delegate));
        }
    }

    public static AppDelegate create(Activity activity, SupportActionModeListener callback) {
        return new AppDelegateImpl(activity, callback);
    }

    public static AppDelegate create(Dialog dialog, SupportActionModeListener callback) {
        return new AppDelegateImpl(dialog, callback);
    }

    public static int getDefaultNightMode() {
        return defaultNightMode;
    }

    public int getLocalNightMode() {
        return AppCompatDelegate.MODE_NIGHT_UNSPECIFIED;
    }

    public abstract ActionBar getSupportActionBar();

    public abstract MenuInflater getMenuInflater();

    public abstract void setContentView(View view);

    public abstract void setContentView(int layoutResId);

    public abstract void setContentView(View view, ViewGroup.LayoutParams params);

    public abstract void addContentView(View view, ViewGroup.LayoutParams params);

    public abstract void setTitle(CharSequence title);

    public abstract void onCreate(Bundle savedInstanceState);

    public abstract void onConfigurationChanged(Configuration newConfig);

    public abstract void onStart();

    public abstract void onStop();

    public abstract void onPostResume();

    public abstract <T extends View> T findViewById(int id);

    public abstract void onPostCreate(Bundle savedInstanceState);

    public abstract boolean requestWindowFeature(int featureId);

    public abstract void onSaveInstanceState(Bundle outState);

    public abstract void onDestroy();

    public abstract void invalidateOptionsMenu();

    public void setTheme(int resid) {
    }

    @Deprecated
    public void attachBaseContext(Context context) {
    }

    /**
     * Returns the given context itself after the attach hook, so subclasses that override
     * attachBaseContext still see it when callers go through this method.
     */
    public Context wrapContext(Context baseContext) {
        this.attachBaseContext(baseContext);
        return baseContext;
    }

    static void unregister(AppDelegate delegate) {
        synchronized(lock) {
            removeStale(delegate);
        }
    }

    public abstract void onPause();

    // Removes the given delegate and all delegates that have been garbage collected.
    private static void removeStale(AppDelegate toRemove) {
        synchronized(lock) {
            Iterator<WeakReference<AppDelegate>> iterator = delegates.iterator();

            // The outer loop never runs a second time: the inner loop either moves to the next
            // entry or returns once the iterator is exhausted. An entry is dropped when its
            // referent is the given delegate, compared by identity, or has been cleared; passing
            // null drops only cleared entries.
            while(true) {
                while(true) {
                    if (iterator.hasNext()) {
                        WeakReference<AppDelegate> ref = iterator.next();
                        AppDelegate delegate = ref.get();
                        if (delegate != toRemove && delegate != null) {
                            continue;
                        }

                        iterator.remove();
                        continue;
                    }

                    return;
                }
            }
        }
    }
}
