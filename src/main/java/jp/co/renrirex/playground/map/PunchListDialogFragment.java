/*
 * Shows a full-screen dialog that lists the punches (spot visits) of one activity record and
 * summarises its score and times. The caller fills mPunches, mActivitySnapshot and mShowsQuizScore
 * through the setters before the dialog is shown, because onCreateView reads them only once.
 * onCreateView binds the views, builds the row adapter and then calls updateUi, which reads score
 * and timestamp fields from the snapshot. Tapping a row passes its punch to showImageFragment,
 * which opens the punch photo in a separate ImageDialogFragment. onActivityCreated sizes the
 * window, and onDestroyView releases the bindings made in onCreateView.
 */
package jp.co.renrirex.playground.map;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;

import java.util.List;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.map.model.Punch;
import jp.co.renrirex.playground.map.symbol.Spot;
import jp.co.renrirex.playground.util.FirebaseStorageUtils;

public class PunchListDialogFragment extends DialogFragment {
    /**
     * Punches shown as rows. It is read only in onCreateView, so it must be set before the view
     * exists. When it is null the list gets no adapter and no click handler.
     */
    List<Punch> mPunches;
    /**
     * Activity record whose score, course type and time fields fill the summary panels. When it is
     * null, every panel stays hidden.
     */
    DocumentSnapshot mActivitySnapshot;
    @BindView(R.id.close_button)
    ImageButton mCloseButton;
    @BindView(R.id.list)
    ListView mListView;
    @BindView(R.id.point_view)
    View mPointView;
    @BindView(R.id.quiz_point_view)
    View mQuizPointView;
    @BindView(R.id.visit_point_text)
    TextView mVisitPointText;
    @BindView(R.id.quiz_point_text)
    TextView mQuizPointText;
    @BindView(R.id.penalty_point_text)
    TextView mPenaltyPointText;
    @BindView(R.id.adjustment_point_view)
    View mAdjustmentPointView;
    @BindView(R.id.adjustment_point_text)
    TextView mAdjustmentPointText;
    @BindView(R.id.total_point_text)
    TextView mTotalPointText;
    @BindView(R.id.time_view)
    View mTimeView;
    @BindView(R.id.start_time_text)
    TextView mStartTimeText;
    @BindView(R.id.finish_time_text)
    TextView mFinishTimeText;
    /**
     * When true, the quiz row appears even if no quiz points were earned.
     */
    boolean mShowsQuizScore = false;
    private Unbinder unbinder;

    public void setActivity(DocumentSnapshot documentSnapshot) {
        mActivitySnapshot = documentSnapshot;
    }

    public void showsQuizScore(boolean showsQuizScore) {
        mShowsQuizScore = showsQuizScore;
    }

    public void setPunches(List<Punch> punches) {
        mPunches = punches;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final Dialog dialog = getDialog();

        // This runs after the dialog window exists, which the resizing needs.
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();

        // 現在のDisplayを取得
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        // レイアウトサイズを現在のDisplayサイズの幅98%・高さ96%に変更
        int width = (int) (displayMetrics.widthPixels * 0.98);
        int height = (int) (displayMetrics.heightPixels * 0.96);
        // For example, on a 1080 x 1920 px display the sizes are 1080 × 0.98 = 1058.4 and 1920 ×
        // 0.96 = 1843.2, which the int casts truncate to 1058 x 1843.
        layoutParams.width = width;
        layoutParams.height = height;

        dialog.getWindow().setAttributes(layoutParams);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_punch_list, container, false);
        // Binding must happen before any bound field is used. The returned Unbinder is released in
        // onDestroyView.
        unbinder = ButterKnife.bind(this, root);

        if (mPunches != null) {
            // The adapter is final so that the click listener can look up the tapped punch from
            // the same adapter.
            final CustomArrayAdapter adapter = new CustomArrayAdapter(getActivity(), mPunches);
            mListView.setAdapter(adapter);
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Punch punch = adapter.getItem(position);
                    showImageFragment(punch);
                }
            });
        }

        // This runs after binding so that updateUi can set text and visibility on the bound views.
        updateUi();

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // This clears the bound view fields. The binding throws if it is unbound a second time.
        unbinder.unbind();
    }

    private void updateUi() {
        // Every optional panel starts hidden, so only the conditions below decide what is shown.
        mPointView.setVisibility(View.GONE);
        mQuizPointView.setVisibility(View.GONE);
        mAdjustmentPointView.setVisibility(View.GONE);
        mTimeView.setVisibility(View.GONE);

        // The summary appears for any course type other than "point", including a missing one.
        if (mActivitySnapshot != null && !"point".equals(
            mActivitySnapshot.getString("courseType"))) {
            mPointView.setVisibility(View.VISIBLE);
            Long grossScore = mActivitySnapshot.getLong("grossScore");
            Long quizScore = mActivitySnapshot.getLong("quizScore");
            Long adjustmentScore = mActivitySnapshot.getLong("adjustmentScore");
            Long totalScore = mActivitySnapshot.getLong("score");
            // Any missing score field counts as 0.
            int visitPoint = grossScore != null ? grossScore.intValue() : 0;
            int quizPoint = quizScore != null ? quizScore.intValue() : 0;
            int adjustmentPoint =
                adjustmentScore != null ? adjustmentScore.intValue() : 0;
            int score = totalScore != null ? totalScore.intValue() : 0;
            // Penalty is not stored; it is whatever the total leaves after the other parts. For
            // example, score 80, gross 100, quiz 10 and adjustment 0 give 80 - 100 - 10 - 0 = -30.
            int penaltyPoint = score - visitPoint - quizPoint - adjustmentPoint;

            mVisitPointText.setText("" + visitPoint);
            mQuizPointText.setText("" + quizPoint);
            mPenaltyPointText.setText("" + penaltyPoint);
            mTotalPointText.setText("" + score);

            // The quiz row shows either when the caller asked for it or when quiz points were
            // actually earned.
            if (mShowsQuizScore || quizPoint > 0) {
                mQuizPointView.setVisibility(View.VISIBLE);
            }

            // The adjustment row appears only for a nonzero value, whether positive or negative.
            if (adjustmentPoint != 0) {
                mAdjustmentPointView.setVisibility(View.VISIBLE);
                mAdjustmentPointText.setText("" + adjustmentPoint);
            }

            // Start and finish times are shown only for "free" courses. A missing timestamp shows
            // "-".
            if ("free".equals(mActivitySnapshot.getString("courseType"))) {
                mTimeView.setVisibility(View.VISIBLE);

                Timestamp startDate = mActivitySnapshot.getTimestamp("startDate");
                if (startDate != null) {
                    // The pattern gives the month and day without leading zeros and a 24-hour time
                    // with seconds.
                    mStartTimeText.setText(
                        DateFormat.format("M/d H:mm:ss", startDate.toDate()));
                } else {
                    mStartTimeText.setText("-");
                }

                Timestamp endDate = mActivitySnapshot.getTimestamp("endDate");
                if (endDate != null) {
                    mFinishTimeText.setText(
                        DateFormat.format("M/d H:mm:ss", endDate.toDate()));
                } else {
                    mFinishTimeText.setText("-");
                }
            }
        }
    }

    @OnClick(R.id.close_button)
    void onCloseButtonClick() {
        dismiss();
    }

    /**
     * A row whose image URL is null or empty does nothing when tapped. Otherwise the photo opens
     * in its own dialog under the tag "Image".
     */
    private void showImageFragment(Punch punch) {
        String imageUrl = punch.getImageUrl();
        if (TextUtils.isEmpty(imageUrl)) {
            return;
        }

        ImageDialogFragment fragment = new ImageDialogFragment();
        fragment.setImageUrl(imageUrl);
        fragment.show(getActivity().getSupportFragmentManager(), "Image");
    }

    /**
     * Row adapter over mPunches that fills the spot-cell layout for each punch.
     */
    private class CustomArrayAdapter extends ArrayAdapter<Punch> {

        public CustomArrayAdapter(Context context, List<Punch> objects) {
            super(context, R.layout.item_cell_spot, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            // It reuses the recycled row when the list offers one and inflates a new one only
            // otherwise.
            if (convertView == null) {
                LayoutInflater layoutInflater = getLayoutInflater();
                view = layoutInflater.inflate(R.layout.item_cell_spot, null);
            } else {
                view = convertView;
            }

            Punch punch = getItem(position);
            Spot spot = punch.getSpot();

            ImageView imageView = (ImageView) view.findViewById(R.id.image_view);
            TextView titleText = (TextView) view.findViewById(R.id.title_text);
            TextView subtitleText = (TextView) view.findViewById(R.id.subtitle_text);
            TextView titleRightText = (TextView) view.findViewById(R.id.title_right_text);
            // Control spots show their name when they carry no points and their number otherwise.
            // Other spot types show their title.
            if (spot.getType() == Spot.Type.CONTROL) {
                if (spot.isNoPoints()) {
                    titleText.setText(spot.getName());
                } else {
                    titleText.setText("" + spot.getNumber());
                }
            } else {
                titleText.setText(spot.getTitle());
            }
            titleRightText.setText(spot.getSubtitle());

            String punchTime = DateFormat.format("M/d H:mm:ss", punch.getTimestamp()).toString();
            // A skipped punch gets a "[skipped]" suffix on its time and a red close icon in place
            // of its photo.
            if (punch.isSkipped()) {
                punchTime += " [skipped]";
            }
            subtitleText.setText(punchTime);

            if (punch.isSkipped()) {
                imageView.setImageResource(R.drawable.close_red);
            } else {
                String url = punch.getImageUrl();
                // The photo is loaded center-cropped, with a placeholder drawable.
                FirebaseStorageUtils.loadImageCenterCrop(getActivity(), url, imageView,
                    R.drawable.placeholder);
            }

            return view;
        }
    }
}
