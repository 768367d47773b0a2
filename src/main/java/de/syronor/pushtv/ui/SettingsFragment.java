/*
 * Hosts Leanback settings in which the first screen and every nested screen are new
 * PreferencesFragment instances built from the same preferences XML, with the key of the screen to
 * root at passed in the arguments. A static stack records attached preference fragments, pushed in
 * onAttach and popped in onDetach, so the host's findPreference searches the most recently
 * attached one. The inner fragment keeps edit-text and list summaries current through a listener
 * that is registered only between onResume and onPause. It also runs Alarm or BootTask when
 * particular entries are clicked.
 */
package de.syronor.pushtv.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.leanback.preference.LeanbackPreferenceFragment;
import androidx.leanback.preference.LeanbackSettingsFragment;
import androidx.preference.DialogPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragment;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import de.syronor.pushtv.Alarm;
import de.syronor.pushtv.BootTask;
import de.syronor.pushtv.R;

import app.purchase.PreferenceStore;

import java.util.EmptyStackException;
import java.util.Stack;

public class SettingsFragment extends LeanbackSettingsFragment implements
        DialogPreference.TargetFragment
{
    // Currently attached preference fragments, the newest on top
    private static final Stack<Fragment> fragmentStack = new Stack<>();

    private PreferenceFragment createPrefsFragment(int preferenceResource, String root)
    {
        // The arguments carry the XML resource and the screen key; onCreatePreferences reads them
        // back.
        PreferenceFragment fragment = new PreferencesFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("preferenceResource", preferenceResource);
        bundle.putString("root", root);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public boolean onPreferenceStartScreen(PreferenceFragment preferenceFragment, PreferenceScreen newRoot)
    {
        startPreferenceFragment(createPrefsFragment(R.xml.prefs, newRoot.getKey()));
        return true;
    }

    @Override
    public boolean onPreferenceStartFragment(PreferenceFragment preferenceFragment, Preference preference)
    {
        // Returning false leaves fragment-type preferences to the default handling.
        return false;
    }

    @Override
    public Preference findPreference(CharSequence key)
    {
        // Empty before the first preference fragment attaches; callers then get null.
        if (fragmentStack.empty())
        {
            return null;
        }

        return ((PreferenceFragment) fragmentStack.peek()).findPreference(key);
    }

    @Override
    public void onPreferenceStartInitialScreen()
    {
        startPreferenceFragment(createPrefsFragment(R.xml.prefs, null));
    }

    public static class PreferencesFragment extends LeanbackPreferenceFragment
    {
        SharedPreferences.OnSharedPreferenceChangeListener preferenceListener =
                new SharedPreferences.OnSharedPreferenceChangeListener()
                {
                    @Override
                    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
                    {
                        updateSummary(key);
                    }
                };

        /**
         * An EditTextSummaryPreference's summary text serves as the format pattern for its value,
         * for example pattern Device: %s with text Box gives Device: Box. A list shows its
         * selected entry. A key that is not on the current screen gives null and changes nothing.
         */
        private Preference updateSummary(String key)
        {
            Preference preference = findPreference(key);

            if (preference instanceof EditTextSummaryPreference)
            {
                EditTextSummaryPreference editTextPreference = (EditTextSummaryPreference) preference;
                if (editTextPreference.getSummaryText() != null)
                {
                    preference.setSummary(
                            String.format(editTextPreference.getSummaryText(), editTextPreference.getText()));
                }
            }

            if (preference instanceof ListPreference)
            {
                ListPreference listPreference = (ListPreference) preference;
                preference.setSummary(listPreference.getEntry());
            }
            return preference;
        }

        @Override
        public boolean onPreferenceTreeClick(Preference preference)
        {
            // The alarm entry consumes the click. The inactive entry relaunches BootTask and still
            // passes the click on, so the default handling also runs.
            if (preference.getKey().equals("prefs_alarm_app"))
            {
                new Alarm().setAlarm(getActivity());
                return true;
            }

            if (preference.getKey().equals("prefs_inactive"))
            {
                BootTask.launch(getActivity());
            }

            return super.onPreferenceTreeClick(preference);
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
        {
            String root = getArguments().getString("root", null);
            int preferenceResource = getArguments().getInt("preferenceResource");

            // No root key loads the whole resource; a key roots the fragment at that nested
            // screen.
            if (root == null)
            {
                addPreferencesFromResource(preferenceResource);
            }
            else
            {
                setPreferencesFromResource(preferenceResource, root);
            }
        }

        // Also reached through onAttach(Context) on newer platforms
        @SuppressWarnings("deprecation")
        @Override
        public void onAttach(Activity activity)
        {
            // Pushed before the superclass attach, so the fragment is findable through the host
            // while its preferences are being created.
            SettingsFragment.fragmentStack.push(this);
            super.onAttach(activity);
        }

        @Override
        public void onDetach()
        {
            try
            {
                // Pops the top entry whatever it is; an empty stack is ignored rather than thrown.
                SettingsFragment.fragmentStack.pop();
            }
            catch (EmptyStackException ignored)
            {
            }
            super.onDetach();
        }

        @Override
        public void onPause()
        {
            PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(
                    preferenceListener);
            super.onPause();
        }

        @Override
        public void onResume()
        {
            super.onResume();
            updateSummary("email");
            updateSummary("device");
            updateSummary("restmenge");

            PreferenceStore prefs = new PreferenceStore(getActivity());

            // An unset count reads as 1000, and any value above 999 hides the entry, which matches
            // MainActivity writing 1000 for unlimited access.
            if (prefs.readInt("restmenge", 1000) > 999)
            {
                Preference restmenge = findPreference("restmenge");
                restmenge.setVisible(false);
            }

            updateSummary("prefs_toast");
            updateSummary("min_message_priority");
            // Registered only while resumed, so summaries refresh live for the visible screen and
            // stop updating after onPause.
            PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(
                    preferenceListener);
        }
    }
}
