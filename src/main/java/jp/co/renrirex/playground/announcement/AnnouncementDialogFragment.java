/*
 * Shows one Announcement in a dialog sized to nearly fill the screen, with its localized title,
 * release date and message. A translate button appears only while the announcement still lacks
 * text in the device language. The announcement must be passed in through setAnnouncement before
 * the view is created; without it, the layout is shown empty. A tap runs Announcement.translate
 * and, on success, reloads the title and message from the now-filled maps; on failure it shows an
 * alert.
 */
package jp.co.renrirex.playground.announcement;

import android.app.Dialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.util.BooleanCallback;
import jp.co.renrirex.playground.util.UiUtils;

public class AnnouncementDialogFragment extends DialogFragment {

  @BindView(R.id.translate_button) ImageButton mTranslateButton;
  @BindView(R.id.title_text) TextView mTitleText;
  @BindView(R.id.date_text) TextView mDateText;
  @BindView(R.id.message_text) TextView mMessageText;

  private Unbinder unbinder;

  private Announcement mAnnouncement;

  /**
   * Kept only in a field and not in the arguments Bundle, so a fragment recreated by the system
   * has no announcement and shows an empty layout.
   */
  public void setAnnouncement(Announcement announcement) {
    mAnnouncement = announcement;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    Dialog dialog = getDialog();
    WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
    DisplayMetrics metrics = getResources().getDisplayMetrics();
    // Width and height are fractions of the screen; for example, a 1080 by 2000 pixel display
    // gives a 1058 by 1920 pixel window, because the int cast drops the fraction.
    int width = (int) (metrics.widthPixels * 0.98);
    int height = (int) (metrics.heightPixels * 0.96);
    layoutParams.width = width;
    layoutParams.height = height;
    dialog.getWindow().setAttributes(layoutParams);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_announcement, container, false);
    unbinder = ButterKnife.bind(this, view);

    if (mAnnouncement == null) {
      return view;
    }

    mTitleText.setText(mAnnouncement.getLocalizedTitle());
    mDateText.setText(DateFormat.format("yyyy-MM-dd HH:mm", mAnnouncement.getReleaseDate()));
    mMessageText.setText(mAnnouncement.getLocalizedMessage());

    if (mAnnouncement.needsTranslation()) {
      mTranslateButton.setVisibility(View.VISIBLE);
      mTranslateButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // Checked again at tap time, so a tap after a completed translation does nothing.
          if (!mAnnouncement.needsTranslation()) {
            return;
          }
          mAnnouncement.translate(new BooleanCallback() {
            @Override
            public void done(boolean succeeded, Exception e) {
              if (e != null) {
                UiUtils.showAlertDialog(getContext(), e.getLocalizedMessage());
                return;
              }
              if (!succeeded) {
                UiUtils.showAlertDialog(getContext(), "Failed to translate.");
                return;
              }
              // The callback may arrive after onDestroyView, when unbind has already set these
              // views to null.
              if (mTitleText == null || mMessageText == null) {
                return;
              }
              mTitleText.setText(mAnnouncement.getLocalizedTitle());
              mMessageText.setText(mAnnouncement.getLocalizedMessage());
            }
          });
        }
      });

    } else {
      mTranslateButton.setVisibility(View.GONE);
    }

    return view;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Clears the bound view fields; the binding throws if unbind runs a second time.
    unbinder.unbind();
  }

}
