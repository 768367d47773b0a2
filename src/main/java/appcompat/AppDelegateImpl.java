/*
 * Forwards the host's content, menu and lifecycle calls unchanged to an AppCompatDelegate, so the
 * AppDelegate API runs on AppCompat. The two constructors differ only in whether an activity or a
 * dialog is handed to AppCompatDelegate.create. Action mode events flow the other way: from the
 * AppCompat delegate through ListenerCallback to the SupportActionModeListener. onCreate and
 * onDestroy also register and unregister this instance with the base class, so the host must call
 * both for each registration to be paired.
 */
package appcompat;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatCallback;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.view.ActionMode;

/**
 * Hands every call to an AppCompatDelegate for the activity or dialog, and passes its action mode
 * callbacks on to the listener.
 */
class AppDelegateImpl extends AppDelegate {
    /**
     * Created once per host and never swapped; every override below reads it.
     */
    private final AppCompatDelegate delegate;

    AppDelegateImpl(Activity activity, SupportActionModeListener listener) {
        // Passes a ListenerCallback, so AppCompat reports action mode starts and finishes to the
        // listener.
        this.delegate = AppCompatDelegate.create(activity, new ListenerCallback(listener));
    }

    AppDelegateImpl(Dialog dialog, SupportActionModeListener listener) {
        this.delegate = AppCompatDelegate.create(dialog, new ListenerCallback(listener));
    }

    @Override
    public ActionBar getSupportActionBar() {
        return delegate.getSupportActionBar();
    }

    @Override
    public MenuInflater getMenuInflater() {
        return delegate.getMenuInflater();
    }

    @Override
    public void setContentView(View view) {
        delegate.setContentView(view);
    }

    @Override
    public void setContentView(int layoutResId) {
        delegate.setContentView(layoutResId);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        delegate.setContentView(view, params);
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        delegate.addContentView(view, params);
    }

    @Override
    public void setTitle(CharSequence title) {
        delegate.setTitle(title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        delegate.onCreate(savedInstanceState);
        // Registration follows delegate.onCreate, mirroring onDestroy, which unregisters only
        // after delegate.onDestroy.
        register(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        delegate.onConfigurationChanged(newConfig);
    }

    @Override
    public void onStart() {
        delegate.onStart();
    }

    @Override
    public void onStop() {
        delegate.onStop();
    }

    @Override
    public void onPostResume() {
        delegate.onPostResume();
    }

    @Override
    public <T extends View> T findViewById(int id) {
        // Searches the delegate's content, including views added through setContentView, and
        // returns null when the id is absent.
        return delegate.findViewById(id);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        delegate.onPostCreate(savedInstanceState);
    }

    @Override
    public boolean requestWindowFeature(int featureId) {
        return delegate.requestWindowFeature(featureId);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        delegate.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        delegate.onDestroy();
        unregister(this);
    }

    @Override
    public void invalidateOptionsMenu() {
        delegate.invalidateOptionsMenu();
    }

    @Override
    public void onPause() {
        // AppCompatDelegate 1.2.0 has no onPause, so there is nothing to hand on.
    }

    /**
     * Static, so it keeps no reference to the outer delegate. It relays the three
     * AppCompatCallback methods to the listener.
     */
    private static class ListenerCallback implements AppCompatCallback {
        private final SupportActionModeListener listener;

        ListenerCallback(SupportActionModeListener listener) {
            this.listener = listener;
        }

        @Override
        public void onSupportActionModeStarted(ActionMode mode) {
            listener.onActionModeStarted(mode);
        }

        @Override
        public void onSupportActionModeFinished(ActionMode mode) {
            listener.onActionModeFinished(mode);
        }

        @Override
        public ActionMode onWindowStartingSupportActionMode(ActionMode.Callback callback) {
            // Whatever the listener returns is used as the action mode. A null return lets
            // AppCompat present its own.
            return listener.startActionMode(callback);
        }
    }
}
