/*
 * Stand-in for androidx.leanback:leanback-preference (not served by any reachable registry):
 * a framework fragment that hosts the preference screens, with only the members the app uses.
 */
package androidx.leanback.preference;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.preference.PreferenceFragment;

/**
 * Shows onPreferenceStartInitialScreen's screen when first shown; each further screen opened by
 * startPreferenceFragment goes over the previous one, and back returns to it.
 */
public abstract class LeanbackSettingsFragment extends Fragment
        implements PreferenceFragment.OnPreferenceStartFragmentCallback, PreferenceFragment.OnPreferenceStartScreenCallback {
    // A fixed id, so that screens restored after recreation find their container again.
    private static final int CONTAINER_ID = android.R.id.list_container;

    public abstract void onPreferenceStartInitialScreen();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A <fragment> tag gives the root its own id, so the screens live in a nested view.
        final RootView root = new RootView(inflater.getContext());
        final FrameLayout screens = new FrameLayout(inflater.getContext());
        screens.setId(CONTAINER_ID);
        root.addView(screens);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState == null) {
            onPreferenceStartInitialScreen();
        }
    }

    public void startPreferenceFragment(Fragment fragment) {
        final FragmentManager fragments = getChildFragmentManager();
        if (fragments.findFragmentById(CONTAINER_ID) == null) {
            fragments.beginTransaction().add(CONTAINER_ID, fragment).commit();
        } else {
            fragments.beginTransaction().replace(CONTAINER_ID, fragment).addToBackStack(null).commit();
        }
    }

    /**
     * Takes the back key while an earlier screen is there to return to.
     */
    private class RootView extends FrameLayout {
        RootView(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                    && getChildFragmentManager().getBackStackEntryCount() > 0) {
                return getChildFragmentManager().popBackStackImmediate();
            }
            return super.dispatchKeyEvent(event);
        }
    }
}
