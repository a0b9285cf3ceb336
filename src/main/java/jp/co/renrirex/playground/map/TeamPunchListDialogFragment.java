/*
 * Shows a near-full-screen dialog for one team's activity. It has a score header, start and finish
 * times for "free" courses, and a list of the team's spot visits; tapping a visit opens its photo.
 * setActivityAndSpots must be called before the view is created, because onCreateView reads the
 * stored snapshot and spot map to build the list and fill the header. initializePunches turns each
 * visit map into a Punch and marks repeat control visits and visits after the team's finish as
 * invalid. CustomArrayAdapter draws invalid rows in grey, and if no snapshot was set, every header
 * section stays hidden.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.map.model.Punch;
import jp.co.renrirex.playground.map.symbol.Spot;
import jp.co.renrirex.playground.util.FirebaseStorageUtils;
import jp.co.renrirex.playground.util.TeamActivityUtils;

public class TeamPunchListDialogFragment extends DialogFragment {
    @BindView(R.id.close_button) ImageButton mCloseButton;
    @BindView(R.id.point_view) View mPointView;
    @BindView(R.id.quiz_point_view) View mQuizPointView;
    @BindView(R.id.visit_point_text) TextView mVisitPointText;
    @BindView(R.id.quiz_point_text) TextView mQuizPointText;
    @BindView(R.id.penalty_point_text) TextView mPenaltyPointText;
    @BindView(R.id.adjustment_point_view) View mAdjustmentPointView;
    @BindView(R.id.adjustment_point_text) TextView mAdjustmentPointText;
    @BindView(R.id.total_point_text) TextView mTotalPointText;
    @BindView(R.id.time_view) View mTimeView;
    @BindView(R.id.start_time_text) TextView mStartTimeText;
    @BindView(R.id.finish_time_text) TextView mFinishTimeText;
    @BindView(R.id.list) ListView mListView;

    private Unbinder unbinder;
    /**
     * Team activity document from setActivityAndSpots; the visits, members, scores, course type
     * and times are all read from it.
     */
    DocumentSnapshot mActivitySnapshot;
    /**
     * Spots keyed by spot id, used to resolve each visit's "spot" field; a visit whose id has no
     * entry here is left out of the list.
     */
    Map<String, Spot> mSpotsDict;
    /**
     * Punches in the order of the team visits, without start/finish and unknown spots; the adapter
     * uses this same list as its data.
     */
    List<Punch> mPunches;

    /**
     * Keeps the snapshot and indexes the spots by id; spots must be non-null, and if two spots
     * share an id the later one replaces the earlier.
     */
    public void setActivityAndSpots(DocumentSnapshot activitySnapshot, List<Spot> spots) {
        this.mActivitySnapshot = activitySnapshot;
        this.mSpotsDict = new HashMap<>();
        for (Spot spot : spots) {
            mSpotsDict.put(spot.getSpotId(), spot);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Sizes the window to 98% by 96% of the screen, truncated by the int cast; for example, a
        // 1080x2340 screen gives 1058x2246.
        Dialog dialog = getDialog();
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int width = (int) (dm.widthPixels * 0.98);
        int height = (int) (dm.heightPixels * 0.96);
        params.width = width;
        params.height = height;
        dialog.getWindow().setAttributes(params);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Binding must come before initializePunches, because that method sets the adapter on
        // mListView, which is only assigned by ButterKnife.bind.
        final View view = inflater.inflate(R.layout.fragment_punch_list, container, false);
        unbinder = ButterKnife.bind(this, view);
        initializePunches();
        updateUi();
        return view;
    }

    /**
     * Builds mPunches from the snapshot's team visits and attaches the list adapter and click
     * handler; it returns early, with no adapter, if either input was never set or there are no
     * visits.
     */
    private void initializePunches() {
        if (mActivitySnapshot == null || mSpotsDict == null) {
            return;
        }
        mPunches = new ArrayList<>();

        List<Map<String, Object>> teamVisits = TeamActivityUtils.getTeamVisits(mActivitySnapshot);
        Map<String, Map<String, Object>> teamMembers = TeamActivityUtils.getTeamMembers(mActivitySnapshot);
        if (teamVisits == null) return;
        // Visits stamped after this date are marked invalid; a null finish date means there is no
        // cutoff.
        Date teamFinishDate = TeamActivityUtils.getTeamFinishDate(mActivitySnapshot);
        // Spot ids that already produced a valid punch; only control spots are checked against
        // this set, so repeats of other spot types stay valid.
        Set<String> validControlSpotIds = new HashSet<>();
        for (Map<String, Object> visit : teamVisits) {
            String spotId = (String)visit.get("spot");
            String type = (String)visit.get("type");
            // Start and finish visits are not shown as list rows.
            if ("start".equals(type) || "finish".equals(type)) {
                continue;
            }
            Spot spot = mSpotsDict.get(spotId);
            if (spot == null) continue;

            Timestamp ts = (Timestamp)visit.get("timestamp");
            Date timestamp = ts == null ? null : ts.toDate();
            Object skippedObj = visit.get("skipped");
            // Only a stored Boolean true counts as skipped; a missing value or one of another type
            // gives false.
            boolean skipped = skippedObj instanceof Boolean && (boolean)skippedObj;
            Number visitScoreNum = (Number) visit.get("visitScore");
            int visitScore = visitScoreNum != null ? visitScoreNum.intValue() : 0;
            Punch punch = new Punch(spot, visitScore, null, 0, timestamp, skipped);
            // Repeated control visits and visits after the team finished do not count
            if (validControlSpotIds.contains(spotId) && spot.getType() == Spot.Type.CONTROL) {
                punch.setInvalid(true);
            } else if (teamFinishDate != null && timestamp != null && timestamp.after(teamFinishDate)) {
                punch.setInvalid(true);
            } else {
                validControlSpotIds.add(spotId);
            }
            String userId = (String)visit.get("user");
            punch.setUserId(userId);
            // The user name stays unset when there is no members map or the user has no entry in
            // it.
            if (teamMembers != null) {
                Map<String, Object> userData = teamMembers.get(userId);
                if (userData != null) {
                    punch.setUserName((String)userData.get("displayName"));
                }
            }
            Number splitNum = (Number)visit.get("split");
            punch.setSplitSecs(splitNum != null ? splitNum.intValue() : 0);
            String imageUrl = (String)visit.get("imageUrl");
            if (!TextUtils.isEmpty(imageUrl)) {
                punch.setImageUrl(imageUrl);
            }
            punch.setQuizAnswer((String)visit.get("quizAnswer"));
            // quizCorrect may be stored as a number or a boolean; a number counts only when its
            // int value is above zero (1 gives true, 0 or -1 gives false), and any other type
            // gives false.
            Object quizCorrectObj = visit.get("quizCorrect");
            boolean quizCorrect = false;
            if (quizCorrectObj instanceof Number) {
                quizCorrect = ((Number)quizCorrectObj).intValue() > 0;
            } else if (quizCorrectObj instanceof Boolean) {
                quizCorrect = (boolean)quizCorrectObj;
            }
            punch.setQuizCorrect(quizCorrect);
            Number quizPointNum = (Number)visit.get("quizPoint");
            punch.setQuizPoint(quizPointNum != null ? quizPointNum.intValue() : 0);
            punch.setCheckStatus((String)visit.get("checkStatus"));
            punch.setCheckMemo((String)visit.get("checkMemo"));
            punch.setCheckUserId((String)visit.get("checkUserId"));
            Timestamp checkTimestamp = (Timestamp)visit.get("checkDate");
            punch.setCheckDate(checkTimestamp != null ? checkTimestamp.toDate() : null);

            // Unlike the Number-based reads above, these casts need the stored values to be
            // exactly Boolean and Double; a missing value gives false or 0.
            Boolean autoCheckEnabled = (Boolean)visit.get("autoCheckEnabled");
            punch.setAutoCheckEnabled(autoCheckEnabled != null && autoCheckEnabled);
            Double autoCheckScore = (Double)visit.get("autoCheckScore");
            punch.setAutoCheckScore(autoCheckScore != null ? autoCheckScore.doubleValue() : 0);
            punch.setAutoCheckExplanation((String)visit.get("autoCheckExplanation"));
            Timestamp autoCheckTimestamp = (Timestamp)visit.get("autoCheckDate");
            punch.setAutoCheckDate(autoCheckTimestamp != null ? autoCheckTimestamp.toDate() : null);

            DocumentReference visitRef = (DocumentReference)visit.get("reference");
            punch.setVisitRef(visitRef);
            mPunches.add(punch);

        }
        // The adapter wraps mPunches directly; tapping a row opens that punch's image, if it has
        // one.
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

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the bound view fields so they do not outlive the destroyed view.
        unbinder.unbind();
    }

    /**
     * Hides every header section first, then shows those the snapshot supports; visit, penalty and
     * total points are always shown once a snapshot exists.
     */
    private void updateUi() {
        mPointView.setVisibility(View.GONE);
        mAdjustmentPointView.setVisibility(View.GONE);
        mQuizPointView.setVisibility(View.GONE);
        mTimeView.setVisibility(View.GONE);
        if (mActivitySnapshot == null) {
            return;
        }
        mPointView.setVisibility(View.VISIBLE);
        int teamVisitScore = TeamActivityUtils.getTeamVisitScore(mActivitySnapshot);
        int teamQuizScore = TeamActivityUtils.getTeamQuizScore(mActivitySnapshot);
        int teamScore = TeamActivityUtils.getTeamScore(mActivitySnapshot);
        // The adjustment is read straight from the document; any non-zero value, including a
        // negative one, shows its row.
        Number adjustmentScore = (Number)mActivitySnapshot.getLong("adjustmentScore");
        int teamAdjustmentScore = adjustmentScore != null ? adjustmentScore.intValue() : 0;
        int penaltyScore = TeamActivityUtils.getTeamPenaltyScore(mActivitySnapshot);
        mVisitPointText.setText("" + teamVisitScore);
        mQuizPointText.setText("" + teamQuizScore);
        mPenaltyPointText.setText("" + penaltyScore);
        mTotalPointText.setText("" + teamScore);
        // The quiz row appears only for a positive quiz score.
        if (teamQuizScore > 0) {
            mQuizPointView.setVisibility(View.VISIBLE);
        }
        if (teamAdjustmentScore != 0) {
            mAdjustmentPointView.setVisibility(View.VISIBLE);
            mAdjustmentPointText.setText("" + teamAdjustmentScore);
        }
        // Times are shown only for the "free" course type; 3 April 9:05:07 prints as "4/3 9:05:07"
        // for the start and "04/03 09:05:07" for the finish, and a missing date prints "-".
        if ("free".equals(mActivitySnapshot.getString("courseType"))) {
            mTimeView.setVisibility(View.VISIBLE);
            Date startDate = TeamActivityUtils.getTeamStartDate(mActivitySnapshot);
            if (startDate != null) {
                mStartTimeText.setText(android.text.format.DateFormat.format("M/d H:mm:ss", startDate));
            } else { mStartTimeText.setText("-"); }
            Date finishDate = TeamActivityUtils.getTeamFinishDate(mActivitySnapshot);
            if (finishDate != null) {
                mFinishTimeText.setText(android.text.format.DateFormat.format("MM/dd HH:mm:ss", finishDate));
            } else { mFinishTimeText.setText("-"); }
        }
    }

    @OnClick(R.id.close_button)
    void onCloseButtonClick() {
        this.dismiss();
    }

    /**
     * Does nothing for a punch without an image URL.
     */
    private void showImageFragment(Punch punch) {
        String imageUrl = punch.getImageUrl();
        if (TextUtils.isEmpty(imageUrl)) return;
        ImageDialogFragment dialog = new ImageDialogFragment();
        dialog.setImageUrl(imageUrl);
        dialog.show(getActivity().getSupportFragmentManager(), "Image");
    }

    /**
     * Renders one punch per row with a thumbnail, the spot title, the time with a skipped mark,
     * and the user's name.
     */
    private class CustomArrayAdapter extends ArrayAdapter<Punch> {
        public CustomArrayAdapter(@NonNull Context context, @NonNull List<Punch> objects) {
            super(context, R.layout.item_cell_spot, objects);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // Reuses a recycled row when given one; otherwise it inflates a new row.
            View view = convertView;
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.item_cell_spot, null);
            }
            Punch punch = getItem(position);
            Spot spot = punch.getSpot();

            ImageView spotImageView = view.findViewById(R.id.image_view);
            TextView titleText = view.findViewById(R.id.title_text);
            TextView subtitleText = view.findViewById(R.id.subtitle_text);
            TextView titleRightText = view.findViewById(R.id.title_right_text);

            // A control with points reads like "3 • Name", a no-points control shows only its
            // name, and any other spot uses getTitle.
            if (spot.getType() == Spot.Type.CONTROL) {
                if (spot.isNoPoints()) {
                    titleText.setText(spot.getName());
                } else {
                    titleText.setText(spot.getNumber() + " • " + spot.getName());
                }
            } else {
                titleText.setText(spot.getTitle());
            }
            // For example, "4/3 9:05:07 [skipped]"; the time falls back to "-" when the punch has
            // no timestamp.
            String timestampStr = punch.getTimestamp() != null ? android.text.format.DateFormat.format("M/d H:mm:ss", punch.getTimestamp()).toString() : "-";
            subtitleText.setText(punch.isSkipped() ? timestampStr + " [skipped]" : timestampStr);
            titleRightText.setText(punch.getUserName());
            // Skipped punches show a red close icon instead of loading the image, with the
            // placeholder used while the image loads.
            if (punch.isSkipped()) {
                spotImageView.setImageResource(R.drawable.close_red);
            } else {
                String imageUrl = punch.getImageUrl();
                FirebaseStorageUtils.loadImageCenterCrop(getActivity(), imageUrl, spotImageView, R.drawable.placeholder);
            }

            // Both branches set the background, because a recycled row may still carry the
            // previous row's colour.
            if (punch.isInvalid()) {
                view.setBackgroundColor(getResources().getColor(R.color.mt_gray));
            } else {
                view.setBackgroundColor(getResources().getColor(R.color.white));
            }

            return view;
        }
    }
}
