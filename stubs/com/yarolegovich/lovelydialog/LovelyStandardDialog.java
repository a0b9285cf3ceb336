/*
 * Stand-in for LovelyDialog's LovelyStandardDialog (com.yarolegovich:lovely-dialog, not served): a
 * dialog with icon, title and message and a negative and a positive button. A button closes the
 * dialog and then calls its listener (null only closes).
 */
package com.yarolegovich.lovelydialog;

import android.content.Context;
import android.view.View;

public class LovelyStandardDialog extends AbsLovelyDialog<LovelyStandardDialog> {

    private CharSequence mPositiveText;
    private View.OnClickListener mPositiveListener;
    private CharSequence mNegativeText;
    private View.OnClickListener mNegativeListener;

    public LovelyStandardDialog(Context context) {
        super(context);
    }

    public LovelyStandardDialog setPositiveButton(int textRes, View.OnClickListener listener) {
        return setPositiveButton(context.getString(textRes), listener);
    }

    public LovelyStandardDialog setPositiveButton(String text, View.OnClickListener listener) {
        mPositiveText = text;
        mPositiveListener = listener;
        return this;
    }

    public LovelyStandardDialog setNegativeButton(int textRes, View.OnClickListener listener) {
        mNegativeText = context.getString(textRes);
        mNegativeListener = listener;
        return this;
    }

    /**
     * Only a negative and a positive button are placed here. This stub has no setNeutralButton,
     * which LovelyDialog's LovelyStandardDialog offers.
     */
    @Override
    protected void fillButtons() {
        if (mNegativeText != null) {
            addButton(mNegativeText, mNegativeListener);
        }
        if (mPositiveText != null) {
            addButton(mPositiveText, mPositiveListener);
        }
    }
}
