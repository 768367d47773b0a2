/*
 * Stand-in for androidx.leanback:leanback-preference (not served by any reachable registry):
 * androidx.preference's framework PreferenceFragment, handing its screen changes to the
 * LeanbackSettingsFragment that hosts it.
 */
package androidx.leanback.preference;

import android.app.Fragment;

import androidx.preference.PreferenceFragment;

public abstract class LeanbackPreferenceFragment extends PreferenceFragment {

    @Override
    public Fragment getCallbackFragment() {
        return getParentFragment();
    }
}
