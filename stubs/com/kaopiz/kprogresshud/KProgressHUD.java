/*
 * Stand-in for KProgressHUD (com.kaopiz:kprogresshud, not served): a small progress dialog built in
 * code on android.app.Dialog, with a spinner or a horizontal bar, a label and a details label.
 * Only the members the app calls are here.
 */
package com.kaopiz.kprogresshud;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class KProgressHUD {

    /** How progress is shown: an endless spinner, or a bar that follows setProgress. */
    public enum Style {
        /**
         * Only two styles here; KProgressHUD also offers pie and annular determinate styles.
         */
        SPIN_INDETERMINATE, BAR_DETERMINATE
    }

    private final Context mContext;
    private Style mStyle = Style.SPIN_INDETERMINATE;
    private String mLabel;
    private String mDetailsLabel;
    private boolean mCancellable;
    private DialogInterface.OnCancelListener mCancelListener;
    private float mDimAmount = 0f;
    private int mMaxProgress = 100;
    private int mProgress;

    private Dialog mDialog;
    private ProgressBar mProgressBar;
    private TextView mLabelView;
    private TextView mDetailsView;

    private KProgressHUD(Context context) {
        mContext = context;
    }

    public static KProgressHUD create(Context context) {
        return new KProgressHUD(context);
    }

    public KProgressHUD setStyle(Style style) {
        mStyle = style != null ? style : Style.SPIN_INDETERMINATE;
        return this;
    }

    /** A null or empty label hides the label line. */
    public KProgressHUD setLabel(String label) {
        mLabel = label;
        if (mLabelView != null) {
            applyText(mLabelView, label);
        }
        return this;
    }

    public KProgressHUD setDetailsLabel(String detailsLabel) {
        mDetailsLabel = detailsLabel;
        if (mDetailsView != null) {
            applyText(mDetailsView, detailsLabel);
        }
        return this;
    }

    public KProgressHUD setCancellable(boolean cancellable) {
        mCancellable = cancellable;
        mCancelListener = null;
        if (mDialog != null) {
            mDialog.setCancelable(cancellable);
            mDialog.setOnCancelListener(null);
        }
        return this;
    }

    /** Cancellable, calling the listener when the user cancels (back key or outside touch). */
    public KProgressHUD setCancellable(DialogInterface.OnCancelListener listener) {
        mCancellable = listener != null;
        mCancelListener = listener;
        if (mDialog != null) {
            mDialog.setCancelable(mCancellable);
            mDialog.setOnCancelListener(listener);
        }
        return this;
    }

    /** How much the screen behind is dimmed, 0 (none) to 1 (black). */
    public KProgressHUD setDimAmount(float dimAmount) {
        if (dimAmount >= 0f && dimAmount <= 1f) {
            mDimAmount = dimAmount;
        }
        return this;
    }

    public KProgressHUD setMaxProgress(int maxProgress) {
        mMaxProgress = maxProgress;
        if (mProgressBar != null) {
            mProgressBar.setMax(maxProgress);
        }
        return this;
    }

    /** Only the bar style shows progress; the spinner ignores it. */
    public void setProgress(int progress) {
        mProgress = progress;
        if (mProgressBar != null && mStyle == Style.BAR_DETERMINATE) {
            mProgressBar.setProgress(progress);
        }
    }

    public KProgressHUD show() {
        if (mDialog == null) {
            mDialog = buildDialog();
        }
        if (!mDialog.isShowing()) {
            mDialog.show();
        }
        return this;
    }

    public boolean isShowing() {
        return mDialog != null && mDialog.isShowing();
    }

    public void dismiss() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    private Dialog buildDialog() {
        Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout box = new LinearLayout(mContext);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        int pad = dp(20);
        box.setPadding(pad, pad, pad, pad);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.argb(0xCC, 0x33, 0x33, 0x33));
        background.setCornerRadius(dp(10));
        box.setBackground(background);
        box.setMinimumWidth(dp(100));

        if (mStyle == Style.BAR_DETERMINATE) {
            mProgressBar = new ProgressBar(mContext, null, android.R.attr.progressBarStyleHorizontal);
            mProgressBar.setIndeterminate(false);
            mProgressBar.setMax(mMaxProgress);
            mProgressBar.setProgress(mProgress);
            box.addView(mProgressBar, new LinearLayout.LayoutParams(dp(160), LinearLayout.LayoutParams.WRAP_CONTENT));
        } else {
            mProgressBar = new ProgressBar(mContext);
            mProgressBar.setIndeterminate(true);
            box.addView(mProgressBar, new LinearLayout.LayoutParams(dp(48), dp(48)));
        }

        mLabelView = newText(16);
        applyText(mLabelView, mLabel);
        box.addView(mLabelView);
        mDetailsView = newText(12);
        applyText(mDetailsView, mDetailsLabel);
        box.addView(mDetailsView);

        dialog.setContentView(box);
        dialog.setCancelable(mCancellable);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(mCancelListener);

        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.dimAmount = mDimAmount;
            attributes.gravity = Gravity.CENTER;
            window.setAttributes(attributes);
        }
        return dialog;
    }

    private TextView newText(int sizeSp) {
        TextView view = new TextView(mContext);
        view.setTextColor(Color.WHITE);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        view.setGravity(Gravity.CENTER);
        view.setPadding(0, dp(8), 0, 0);
        return view;
    }

    private static void applyText(TextView view, String text) {
        view.setText(text);
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    private int dp(int value) {
        return Math.round(value * mContext.getResources().getDisplayMetrics().density);
    }
}
