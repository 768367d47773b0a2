/*
 * Edits a number as text but stores it as an int preference, converting on each save and load.
 */
package de.syronor.pushtv.ui;

import android.content.Context;
import android.util.AttributeSet;

public class IntegerEditTextSummaryPreference extends EditTextSummaryPreference {
    public IntegerEditTextSummaryPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IntegerEditTextSummaryPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public IntegerEditTextSummaryPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public IntegerEditTextSummaryPreference(Context context) {
        super(context);
    }

    @Override
    protected boolean persistString(String value) {
        try {
            return persistInt(Integer.parseInt(value));
        } catch (NumberFormatException nfe) {
            return false;
        }
    }


    @Override
    protected String getPersistedString(String value) {
        // The default text becomes the int fallback, or 0 when it does not parse; a stored 5 comes
        // back as "5", and with nothing stored a default "7" gives "7".
        int intValue = 0;
        try {
            intValue = Integer.parseInt(value);
        } catch (NumberFormatException nfe) {
        }
        return Integer.toString(getPersistedInt(intValue));
    }
}
