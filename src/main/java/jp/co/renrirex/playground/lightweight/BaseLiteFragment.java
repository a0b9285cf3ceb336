/*
 * Base for the lightweight-mode fragments. Each fragment holds at most one modal progress spinner:
 * showing a new one first dismisses any visible one, and both show and hide do nothing once the
 * host activity is detached or finishing. It also opens the settings screen for a result and turns
 * a RESULT_OK reply to that request into a call to onLiteSettingsChanged, an empty hook that
 * subclasses override.
 */
package jp.co.renrirex.playground.lightweight;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.kaopiz.kprogresshud.KProgressHUD;

import jp.co.renrirex.playground.lightweight.settings.LiteSettingsActivity;

public abstract class BaseLiteFragment extends Fragment {

    /**
     * Null until the first show; each show builds a fresh spinner and replaces this reference
     * rather than reusing the old one.
     */
    protected KProgressHUD mHud;

    /**
     * Request code that onActivityResult matches to tell a settings reply apart from other
     * results.
     */
    public static final int LITE_SETTINGS_ACTIVITY = 501;

    /**
     * Cast assumes the host is LiteTopActivity; another host throws ClassCastException, and a
     * detached fragment gets null.
     */
    protected LiteTopActivity getLiteTopActivity() {
        return (LiteTopActivity) getActivity();
    }

    protected void showProgressHud() {
        showProgressHud(null);
    }

    /**
     * A detached fragment (null activity) counts as finishing, so the spinner calls below never
     * touch a missing context.
     */
    protected boolean isFinishing() {
        return getActivity() == null || getActivity().isFinishing();
    }

    protected void showProgressHud(String text) {
        if (!isFinishing()) {
            if (mHud != null && mHud.isShowing()) {
                mHud.dismiss();
            }
            mHud = KProgressHUD.create(getContext())
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel(text)
                    .setCancellable(false)
                    .setDimAmount(0.5f)
                    .show();
        }
    }

    protected void hideProgressHud() {
        if (!isFinishing()) {
            if (mHud != null && mHud.isShowing()) {
                mHud.dismiss();
            }
        }
    }

    protected void startLiteSettingsActivity() {
        Intent intent = new Intent(getContext(), LiteSettingsActivity.class);
        // Brings an already running settings activity to the front instead of stacking a second
        // copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivityForResult(intent, LITE_SETTINGS_ACTIVITY);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == LITE_SETTINGS_ACTIVITY && resultCode == Activity.RESULT_OK) {
            onLiteSettingsChanged();
        }
        // Super runs for every request code, so results this class doesn't handle still get the
        // default fragment handling.
        super.onActivityResult(requestCode, resultCode, data);
    }

    protected void onLiteSettingsChanged() {
    }
}
