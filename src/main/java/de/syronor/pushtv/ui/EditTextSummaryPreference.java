/*
 * An EditTextPreference that also keeps a summary text read from layout attributes.
 */
package de.syronor.pushtv.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.EditTextPreference;

import app.purchase.AttrIds;

public class EditTextSummaryPreference extends EditTextPreference {

    private String summaryText;

    private void setSummaryText(String s) {
        summaryText = s;
    }

    public String getSummaryText() {
        return summaryText;
    }

    public EditTextSummaryPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only this two-argument constructor, the one used when inflating from XML, reads the
        // attribute; the others leave summaryText null. Index 0 is the first entry of the
        // attribute array, and it must be read before recycle hands the array back.
        TypedArray a = context.obtainStyledAttributes(attrs, AttrIds.attrIds);
        setSummaryText(a.getString(0));
        a.recycle();
    }

    public EditTextSummaryPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public EditTextSummaryPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public EditTextSummaryPreference(Context context) {
        super(context);
    }
}
