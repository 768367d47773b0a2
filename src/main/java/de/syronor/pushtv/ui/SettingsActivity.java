/*
 * Shows the settings screen by inflating its layout and nothing else.
 */
package de.syronor.pushtv.ui;

import android.app.Activity;
import android.os.Bundle;

import de.syronor.pushtv.R;

public class SettingsActivity extends Activity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
    }
}
