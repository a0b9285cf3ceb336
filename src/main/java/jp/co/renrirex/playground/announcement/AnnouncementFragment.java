/*
 * Shows the announcement currently selected in AnnouncementTopActivity as a full page, with its
 * localized title, release date and message. A translate button appears only while text in the
 * device language is missing. The announcement is read from the host activity in onCreate, so
 * AnnouncementListFragment stores it there before pushing this fragment; when none is available,
 * the fragment pops itself off the back stack. A tap on the button runs Announcement.translate and
 * then reloads the two texts, or shows an alert on failure.
 */
package jp.co.renrirex.playground.announcement;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.util.BooleanCallback;
import jp.co.renrirex.playground.util.UiUtils;

public class AnnouncementFragment extends Fragment {

  @BindView(R.id.translate_button) ImageButton mTranslateButton;
  @BindView(R.id.title_text) TextView mTitleText;
  @BindView(R.id.date_text) TextView mDateText;
  @BindView(R.id.message_text) TextView mMessageText;

  private Announcement mAnnouncement;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Any other host leaves mAnnouncement null, which leads to the back-stack pop below.
    if (getActivity() instanceof AnnouncementTopActivity) {
      mAnnouncement = ((AnnouncementTopActivity) getActivity()).getCurrentAnnouncement();
    }
    if (mAnnouncement == null) {
      // 表示するお知らせがないのでバックスタックから戻す
      getActivity().getSupportFragmentManager().popBackStack();
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_announcement, container, false);
    // The returned Unbinder is not kept, so the bound view fields stay set after the view is
    // destroyed.
    ButterKnife.bind(this, view);

    // Reached after the pop has been requested; the bound but empty layout is still returned,
    // because onCreateView has to produce a view.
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
          // Rechecked at tap time, so taps after a finished translation do nothing.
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

}
