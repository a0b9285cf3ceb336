/*
 * Gives activities one shared progress HUD plus toast and keyboard helpers. The HUD is built on
 * the first showProgressDialog call and reused afterwards. The label setters act only while it is
 * showing, so show must come first. dismissProgressDialog clears both labels so the next show
 * starts blank, and onDestroy dismisses it before the activity goes away.
 */
package jp.co.renrirex.playground;

import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;

import com.kaopiz.kprogresshud.KProgressHUD;

import jp.co.renrirex.playground.util.UiUtils;

public class BaseActivity extends AppCompatActivity {

    private KProgressHUD mHud;

    public void showProgressDialog() {
        if (isFinishing()) {
            return;
        }
        // Built once with a non-cancellable spinner and a half-dimmed background, then reused by
        // every later call.
        if (mHud == null) {
            mHud = KProgressHUD.create(this)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setCancellable(false)
                    .setDimAmount(0.5f);
        }

        mHud.show();
    }

    public void setProgressText(String text) {
        if (!isFinishing() && mHud != null && mHud.isShowing()) {
            mHud.setLabel(text);
        }
    }

    /**
     * Hops to the UI thread so worker threads can update the label.
     */
    public void setProgressTextOnUiThread(String text) {
        runOnUiThread(() -> setProgressText(text));
    }

    public void setProgressDetailText(String text) {
        if (!isFinishing() && mHud != null && mHud.isShowing()) {
            mHud.setDetailsLabel(text);
        }
    }

    public void setProgressDetailTextOnUiThread(String text) {
        runOnUiThread(() -> setProgressDetailText(text));
    }

    public void dismissProgressDialog() {
        if (mHud != null && mHud.isShowing()) {
            mHud.setLabel(null);
            mHud.setDetailsLabel(null);
            mHud.dismiss();
        }
    }

    public void showToast(@StringRes int resId) {
        UiUtils.showToast(this, resId);
    }

    public void showToast(String message) {
        UiUtils.showToast(this, message);
    }

    @Override
    protected void onDestroy() {
        // Dismissed before super.onDestroy so the HUD is not left attached to a destroyed window.
        dismissProgressDialog();
        super.onDestroy();
    }

    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
