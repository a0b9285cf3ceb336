/*
 * Stand-in for LovelyDialog's LovelyTextInputDialog (com.yarolegovich:lovely-dialog, not served): a
 * dialog with an EditText. The confirm button closes the dialog and hands the typed text to the
 * listener; the negative button only closes it (then calls its listener, if any).
 */
package com.yarolegovich.lovelydialog;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

public class LovelyTextInputDialog extends AbsLovelyDialog<LovelyTextInputDialog> {

    public interface OnTextInputConfirmListener {
        void onTextInputConfirmed(String text);
    }

    private final EditText mEditText;
    private CharSequence mConfirmText;
    private OnTextInputConfirmListener mConfirmListener;
    private CharSequence mNegativeText;
    private View.OnClickListener mNegativeListener;

    public LovelyTextInputDialog(Context context) {
        super(context);
        mEditText = new EditText(context);
    }

    public LovelyTextInputDialog setConfirmButton(int textRes, OnTextInputConfirmListener listener) {
        mConfirmText = context.getString(textRes);
        mConfirmListener = listener;
        return this;
    }

    public LovelyTextInputDialog setNegativeButton(int textRes, View.OnClickListener listener) {
        mNegativeText = context.getString(textRes);
        mNegativeListener = listener;
        return this;
    }

    /** Runs at once on the dialog's EditText. */
    public LovelyTextInputDialog configureEditText(ViewConfigurator<EditText> configurator) {
        configurator.configureView(mEditText);
        return this;
    }

    @Override
    protected void fillContent(LinearLayout content) {
        if (mEditText.getParent() == null) {
            content.addView(mEditText, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    protected void fillButtons() {
        if (mNegativeText != null) {
            addButton(mNegativeText, mNegativeListener);
        }
        // This stub has no input filter, so confirming always hands the text over. LovelyDialog's
        // LovelyTextInputDialog can instead keep the dialog open with an error message when a
        // filter set through setInputFilter rejects the text.
        addButton(mConfirmText != null ? mConfirmText : context.getString(android.R.string.ok), v -> {
            if (mConfirmListener != null) {
                mConfirmListener.onTextInputConfirmed(mEditText.getText().toString());
            }
        });
    }
}
