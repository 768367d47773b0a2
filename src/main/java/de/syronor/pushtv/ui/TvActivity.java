/*
 * MainActivity variant that, on Android 8.0 (API 26) and later, also creates a TV channel after
 * the parent's setup.
 */
package de.syronor.pushtv.ui;

import android.os.Build;
import android.os.Bundle;

import app.purchase.TvChannelHelper;

public class TvActivity extends MainActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) TvChannelHelper.createChannel(getContext());
    }
}
