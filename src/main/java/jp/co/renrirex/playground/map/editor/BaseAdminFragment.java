/*
 * Base for admin editor fragments, which relies on the host activity being an AdminActivity that
 * onCreate caches for every other method. Navigation replaces content_frame and records a back
 * stack entry, so the back handling can later pop it or finish the activity when none remain.
 * Edits are tracked through setValueUpdated, and a back press with pending edits asks before
 * leaving. A single progress HUD is kept in mHud, and group state plus sibling fragment lookups
 * are delegated to the activity.
 */
package jp.co.renrirex.playground.map.editor;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.kaopiz.kprogresshud.KProgressHUD;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.util.UiUtils;

/**
 * 編集メニューのベースとなるFragment
 */

public abstract class BaseAdminFragment extends Fragment {

  protected AdminActivity mAdminActivity;
  public static final String KEY_PAID_FEATURE_AVAILABLE = "key_paid_feature_available";

  /**
   * Set in onCreate and used as the start of the window in which setValueUpdated ignores updates.
   */
  protected long mViewCreatedTimestamp = 0L;
  /**
   * Once true, back navigation asks for confirmation before discarding changes.
   */
  protected boolean mIsValueUpdated = false;
  protected KProgressHUD mHud;

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The cast fails if the host is any other activity; methods below dereference this field, so
    // they must not run before onCreate.
    mAdminActivity = (AdminActivity) getActivity();
    mViewCreatedTimestamp = System.currentTimeMillis();
  }


  protected void pushFragment(Fragment newFrag) {
    pushFragment(newFrag, null);
  }

  protected void pushFragment(Fragment newFrag, String name) {
    FragmentTransaction trans = mAdminActivity.getSupportFragmentManager().beginTransaction();
    trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
    // The optional name becomes the fragment tag, which getFragment can look it up by; the back
    // stack entry is what popFragmentOrFinishActivity later pops.
    trans.replace(R.id.content_frame, newFrag, name);
    trans.addToBackStack(null);
    trans.commit();
  }

  protected void setValueUpdated() {
    // Updates within 2000 ms of onCreate are ignored, so those made while the screen is still
    // filling itself in do not count as edits. Example: a call at 1500 ms returns early, one at
    // 2500 ms sets the flag; diffSec is only logged.
    long diffMilli = System.currentTimeMillis() - mViewCreatedTimestamp;
    long diffSec = diffMilli / 1000L;
    Log.d(BaseAdminFragment.class.getSimpleName(), "setValueUpdated sec:" + diffSec);
    if (diffMilli < 2000L) {
      // 作成直後2秒以内の更新は無視する
      return;
    }
    mIsValueUpdated = true;
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;
    switch (item.getItemId()) {
      // The up button in the action bar goes through the same unsaved-changes check as a back
      // press.
      case android.R.id.home:
        handleBackPressed();
        break;
      default:
        handled = super.onOptionsItemSelected(item);
        break;
    }
    return handled;
  }

  protected void handleBackPressed() {
    if (mAdminActivity == null || mAdminActivity.isFinishing()) {
      return;
    }
    // With pending edits, only the positive button leaves; cancel just closes the dialog and keeps
    // the screen.
    if (mIsValueUpdated) {
      UiUtils.createAlertDialogBuilder(mAdminActivity)
      .setTitle(R.string.confirmation)
      .setPositiveButton(R.string.close_without_saving,
      new DialogInterface.OnClickListener() {
        @Override public void onClick(DialogInterface dialog, int which) {
          popFragmentOrFinishActivity();
        }
      })
      .setNegativeButton(R.string.cancel, null)
      .show();
    }
    else {
      popFragmentOrFinishActivity();
    }
  }

  private void popFragmentOrFinishActivity() {

    // Pops this screen when an earlier one is on the back stack; otherwise leaves the admin
    // activity.
    if (mAdminActivity.getSupportFragmentManager().getBackStackEntryCount() > 0) {
      mAdminActivity.getSupportFragmentManager().popBackStack();
    } else {
      mAdminActivity.finish();
    }
  }

  public void showProgressHud() {
    showProgressHud(null);
  }

  public void showProgressHud(String message) {
    if (mAdminActivity.isFinishing()) {
      return;
    }
    // Dismissing any visible HUD first keeps at most one on screen, since mHud is overwritten.
    if (mHud != null && mHud.isShowing()) {
      mHud.dismiss();
    }
    mHud = KProgressHUD.create(mAdminActivity)
            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
            .setLabel(message)
            .setCancellable(false)
            .setDimAmount(0.5f)
            .show();
  }

  public void hideProgressHud() {

    if (mAdminActivity.isFinishing()) {
      return;
    }

    if (mHud != null && mHud.isShowing()) {
      mHud.dismiss();
    }
  }

  protected Fragment getFragment(String tag) {
    return mAdminActivity.getSupportFragmentManager().findFragmentByTag(tag);
  }

  protected EditEventFragment getEditEventFragment() {
    return (EditEventFragment) getFragment("EditEventFragment");
  }

  protected AdminTicketFragment getAdminTicketFragment() {
    return (AdminTicketFragment) getFragment(AdminTicketFragment.TAG);
  }

  /**
   * Null when the activity has no current group; hasGroupId is derived from this.
   */
  @Nullable public String getGroupId() {
    return mAdminActivity.getCurrentGroupId();
  }

  public boolean hasGroupId() {
    return getGroupId() != null;
  }

  public boolean isGroupPaidFeatureUnlocked() {
    return mAdminActivity.isGroupPaidFeatureUnlocked();
  }

  public boolean isGroupUnlimitedUsers() {
    return mAdminActivity.isGroupUnlimitedUsers();
  }


}
