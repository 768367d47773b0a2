/*
 * Records in preferences that onboarding was reached, writing true under key "onboarding" on every
 * creation, and sets no content view.
 */
package de.syronor.pushtv.ui.skulist;

import android.app.Activity;
import android.os.Bundle;

import app.purchase.PreferenceStore;

public class OnboardingActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PreferenceStore prefs = new PreferenceStore(this);
        prefs.writeBoolean("onboarding", true);
    }
}
