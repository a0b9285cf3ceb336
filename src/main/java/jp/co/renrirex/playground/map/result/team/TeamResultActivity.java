/*
 * Shows one team's result built from a single team document, loaded only after the map is ready,
 * so every later step can rely on mMap and mActivitySnapshot being set. Once the document arrives,
 * the header labels, the point breakdown and the member list are drawn from it at once. Each
 * member's own activity reference is also collected, and those activities are read in the
 * background to sum a distance. When the document names an event, category and course, the course
 * is set up as well. The overridden setupVisits turns the team visits into punches, marking
 * repeats and late punches invalid, then redraws the spot count.
 */
package jp.co.renrirex.playground.map.result.team;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.like.LikeButton;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.map.ImageDialogFragment;
import jp.co.renrirex.playground.map.comment.CommentListActivity;
import jp.co.renrirex.playground.map.like.ActivityLikeUserListActivity;
import jp.co.renrirex.playground.map.model.Punch;
import jp.co.renrirex.playground.map.result.ResultBaseActivity;
import jp.co.renrirex.playground.map.symbol.Spot;
import jp.co.renrirex.playground.util.FirebaseStorageUtils;
import jp.co.renrirex.playground.util.FirestoreUtils;
import jp.co.renrirex.playground.util.MathUtils;
import jp.co.renrirex.playground.util.NonScrollListView;
import jp.co.renrirex.playground.util.TeamActivityUtils;
import jp.co.renrirex.playground.util.UiUtils;


/**
 * One team's result: the team document in teamActivities (teamActivitiesTest for test runs) holds
 * the joined members and every member's visits, and TeamActivityUtils sums them into the team's
 * status, time and score. The screen shows those totals, the members (their status, own points
 * and time) and the team's punches in time order, with repeats and punches after the team's
 * finish marked invalid. Tapping a member opens that member's own activity.
 */
public class TeamResultActivity extends ResultBaseActivity implements OnMapReadyCallback {

    /**
     * Intent extra keys. The activity id is required and onCreate throws without it; the member
     * ids may be absent, and both flags read as false when missing.
     */
    public static final String KEY_ACTIVITY_ID = "key_activity_id";
    public static final String KEY_MEMBER_IDS = "key_member_ids";
    public static final String KEY_IS_TEST = "key_is_test";
    public static final String KEY_IS_ADMIN = "key_is_admin";

    /**
     * All views below are bound by ButterKnife.bind in onCreate and are null before that call.
     */
    @BindView(R.id.name_text) TextView mNameLabel;
    @BindView(R.id.date_text) TextView mDateLabel;
    @BindView(R.id.event_text) TextView mEventLabel;
    @BindView(R.id.icon_view) ImageView mIconView;
    @BindView(R.id.score_text) TextView mScoreLabel;
    @BindView(R.id.time_text) TextView mTimeLabel;
    @BindView(R.id.spots_text) TextView mSpotsLabel;
    @BindView(R.id.distance_text) TextView mDistanceLabel;
    @BindView(R.id.like_button) LikeButton mLikeButton;
    @BindView(R.id.num_likes_text) TextView mLikeCountView;
    @BindView(R.id.comment_image_view) ImageView mCommentImageView;
    @BindView(R.id.num_comments_text) TextView mCommentCountView;
    @BindView(R.id.visit_point_view) View mVisitPointView;
    @BindView(R.id.visit_point_text) TextView mVisitPointText;
    @BindView(R.id.quiz_point_view) View mQuizPointView;
    @BindView(R.id.quiz_point_text) TextView mQuizPointText;
    @BindView(R.id.penalty_point_view) View mPenaltyPointView;
    @BindView(R.id.penalty_point_text) TextView mPenaltyPointText;
    @BindView(R.id.adjustment_point_view) View mAdjustmentPointView;
    @BindView(R.id.adjustment_point_text) TextView mAdjustmentPointText;
    @BindView(R.id.total_point_view) View mTotalPointView;
    @BindView(R.id.total_point_text) TextView mTotalPointText;
    @BindView(R.id.time_view) View mTimeView;
    @BindView(R.id.start_time_text) TextView mStartTimeText;
    @BindView(R.id.finish_time_text) TextView mFinishTimeText;
    /**
     * Both lists are filled by the inner adapters with item_cell_spot rows.
     */
    @BindView(R.id.member_list) NonScrollListView mMemberListView;
    @BindView(R.id.visit_list) NonScrollListView mVisitListView;

    /**
     * Member ids passed by the caller; they set the order of the member list.
     */
    private List<String> mMemberIds;

    /**
     * Each member's own activity document, found through the visit references in the team
     * document.
     */
    private final Map<String, DocumentReference> mMemberActivityRefs = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_team_result);
        ButterKnife.bind(this);

        // Fails fast with IllegalArgumentException when the activity id is missing, since every
        // Firestore reference built later is keyed on it.
        Bundle extras = getIntent().getExtras();
        if (extras == null || extras.getString(KEY_ACTIVITY_ID) == null) {
            throw new IllegalArgumentException("Must pass extras");
        }
        mActivityId = extras.getString(KEY_ACTIVITY_ID);
        // May be null; updateMemberList then falls back to the team document's own member order.
        mMemberIds = extras.getStringArrayList(KEY_MEMBER_IDS);
        mIsTest = extras.getBoolean(KEY_IS_TEST);
        mIsAdmin = extras.getBoolean(KEY_IS_ADMIN);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.team);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        // Every point row starts hidden so nothing shows before the team document arrives;
        // updatePoints later decides which rows become visible.
        mVisitPointView.setVisibility(View.GONE);
        mQuizPointView.setVisibility(View.GONE);
        mPenaltyPointView.setVisibility(View.GONE);
        mAdjustmentPointView.setVisibility(View.GONE);
        mTotalPointView.setVisibility(View.GONE);
        mTimeView.setVisibility(View.GONE);

        // Built here rather than in the map callback because loadTeamActivity, started from
        // onMapReady, reads it right away.
        mActivityRef = FirestoreUtils.getTeamActivitiesCollection(mIsTest).document(mActivityId);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // Data loading is chained behind this callback, so if the map never becomes ready the team
        // document is never read either.
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(@NonNull GoogleMap googleMap) {
        // mMap is assigned before loadTeamActivity runs, so any later step that draws on the map
        // finds it set.
        mMap = googleMap;
        mMap.setIndoorEnabled(false);
        mMap.setBuildingsEnabled(false);
        mMap.setTrafficEnabled(false);
        mMap.getUiSettings().setMapToolbarEnabled(false);
        mMap.getUiSettings().setZoomControlsEnabled(true);
        mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.mapstyle_no_labels));
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        loadTeamActivity();
    }

    private void loadTeamActivity() {
        mActivityRef.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                // The read can complete after the user has left; returning early avoids touching
                // the views of a finishing or destroyed screen.
                if (isFinishing() || isDestroyed()) return;

                // A failed task and a missing document are handled alike: an alert, with the point
                // rows left hidden and nothing else drawn.
                DocumentSnapshot snapshot = task.isSuccessful() ? task.getResult() : null;
                if (snapshot == null || !snapshot.exists()) {
                    UiUtils.showAlertDialog(TeamResultActivity.this, "Failed to get data");
                    return;
                }
                // Both fields must be set before the update calls below, which read them without
                // null checks.
                mActivitySnapshot = snapshot;
                mStartDate = TeamActivityUtils.getTeamStartDate(snapshot);

                // findMemberActivities fills mMemberActivityRefs at once, which showMember needs
                // on a tap; its distance reads report back later and overwrite the "-" that
                // updateLabels writes.
                findMemberActivities();
                updateLabels();
                updatePoints();
                updateMemberList();
                setupLikeUi(mActivityRef, snapshot, mLikeButton, mLikeCountView);
                updateCommentCount(mActivityRef, mCommentCountView);

                // The course is set up only when all three ids are present; otherwise the spot
                // label keeps its count with no course total.
                String eventId = snapshot.getString("eventId");
                String categoryId = snapshot.getString("categoryId");
                String courseId = snapshot.getString("courseId");
                if (TextUtils.isEmpty(eventId) || TextUtils.isEmpty(categoryId) || TextUtils.isEmpty(courseId)) {
                    return;
                }
                setupCourse(eventId, categoryId, courseId);
            }
        });
    }

    private void updateLabels() {
        // Must run after mActivitySnapshot is set, because it dereferences the snapshot without a
        // check.
        DocumentSnapshot snap = mActivitySnapshot;

        String teamIdAndName = TeamActivityUtils.getTeamIdAndName(snap);
        mNameLabel.setText(!TextUtils.isEmpty(teamIdAndName) ? teamIdAndName : getString(R.string.team));
        mDateLabel.setText(mStartDate != null ? DateFormat.format("yyyy-MM-dd HH:mm", mStartDate) : "");

        String eventName = snap.getString("eventName");
        String categoryName = snap.getString("categoryName");
        // Examples: eventName "A" and categoryName "B" give "A B"; an empty eventName gives just
        // "B"; an empty categoryName gives just "A".
        if (TextUtils.isEmpty(eventName)) {
            mEventLabel.setText(categoryName != null ? categoryName : "");
        } else {
            mEventLabel.setText(TextUtils.isEmpty(categoryName) ? eventName : eventName + " " + categoryName);
        }

        // Any checkStatus other than the three known values, including none at all, clears the
        // icon.
        String checkStatus = snap.getString("checkStatus");
        if ("accepted".equals(checkStatus)) {
            mIconView.setImageResource(R.drawable.status_accepted);
        } else if ("pending".equals(checkStatus)) {
            mIconView.setImageResource(R.drawable.status_waiting);
        } else if ("rejected".equals(checkStatus)) {
            mIconView.setImageResource(R.drawable.status_rejected);
        } else {
            mIconView.setImageDrawable(null);
        }

        // Same rules as the team result list: DNF and no time for a cancelled team.
        String status = TeamActivityUtils.getTeamPlayStatus(snap);
        if ("cancelled".equals(status)) {
            mScoreLabel.setText(R.string.dnf);
            mTimeLabel.setText("");
        } else {
            // Point courses show no score here; other courses show the team score, so 120 becomes
            // "120 pt".
            if ("point".equals(snap.getString("courseType"))) {
                mScoreLabel.setText("");
            } else {
                mScoreLabel.setText(String.format(Locale.US, "%d pt", TeamActivityUtils.getTeamScore(snap)));
            }
            // A zero or negative duration prints "-" instead of a formatted time.
            int duration = TeamActivityUtils.getTeamDurationSecs(snap);
            mTimeLabel.setText(duration > 0 ? MathUtils.stringifySecondCount(duration) : "-");
        }

        updateSpotsLabel();
        // The distance starts as "-" and is replaced only when every member activity read started
        // in findMemberActivities has returned.
        mDistanceLabel.setText("-");
    }

    /**
     * Distinct control spots the team scored before its finish, out of the course's controls once
     * the course is known.
     */
    private void updateSpotsLabel() {
        // Called from updateLabels and again at the end of setupVisits, so the count is redrawn
        // with whatever course is known at that time. Example: 4 distinct controls out of 10 shows
        // "4 / 10 cp"; with no course it shows "4 cp".
        int numVisited = countValidControlSpots();
        if (mCourse != null && mCourse.getNumControlSpots() > 0) {
            mSpotsLabel.setText(String.format(Locale.US, "%d / %d cp", numVisited, mCourse.getNumControlSpots()));
        } else {
            mSpotsLabel.setText(String.format(Locale.US, "%d cp", numVisited));
        }
    }

    private int countValidControlSpots() {
        // Counts the distinct spot ids of control visits made no later than the team's finish. A
        // visit without a readable timestamp still counts, and so does every visit when there is
        // no finish date. Example: controls A, B, A, then C after the finish, give 2.
        List<Map<String, Object>> visits = TeamActivityUtils.getTeamVisits(mActivitySnapshot);
        if (visits == null) {
            return 0;
        }
        Date finishDate = TeamActivityUtils.getTeamFinishDate(mActivitySnapshot);
        Set<String> spotIds = new HashSet<>();
        for (Map<String, Object> visit : visits) {
            // Only control visits that name a spot are counted; start, finish and other visit
            // types are ignored here.
            if (!"control".equals(visit.get("type")) || visit.get("spot") == null) continue;
            Date timestamp = toDate(visit.get("timestamp"));
            if (finishDate != null && timestamp != null && timestamp.after(finishDate)) continue;
            spotIds.add((String) visit.get("spot"));
        }
        return spotIds.size();
    }

    /**
     * The team's points, as the team punch list shows them: visit, quiz, time penalty, adjustment
     * and total. Hidden on point courses; start and finish times show on free courses only.
     */
    private void updatePoints() {
        DocumentSnapshot snap = mActivitySnapshot;
        // Visibility is recomputed in full on every call: the optional rows are hidden first, so
        // the quiz, adjustment and time rows show only when their own conditions hold below.
        boolean showsPoints = !"point".equals(snap.getString("courseType"));
        int visibility = showsPoints ? View.VISIBLE : View.GONE;
        mVisitPointView.setVisibility(visibility);
        mPenaltyPointView.setVisibility(visibility);
        mTotalPointView.setVisibility(visibility);
        mQuizPointView.setVisibility(View.GONE);
        mAdjustmentPointView.setVisibility(View.GONE);
        mTimeView.setVisibility(View.GONE);
        if (!showsPoints) {
            return;
        }

        int visit = TeamActivityUtils.getTeamVisitScore(snap);
        int quiz = TeamActivityUtils.getTeamQuizScore(snap);
        int penalty = TeamActivityUtils.getTeamPenaltyScore(snap);
        // Read straight from the document; a missing value counts as 0 and keeps the adjustment
        // row hidden.
        Long adjustmentValue = snap.getLong("adjustmentScore");
        int adjustment = adjustmentValue != null ? adjustmentValue.intValue() : 0;

        mVisitPointText.setText("" + visit);
        mQuizPointText.setText("" + quiz);
        mPenaltyPointText.setText("" + penalty);
        mAdjustmentPointText.setText("" + adjustment);
        // The total is taken from getTeamScore, the same value the header shows, not summed from
        // the rows above.
        mTotalPointText.setText("" + TeamActivityUtils.getTeamScore(snap));
        // The quiz row appears only for a positive score, while the adjustment row appears for any
        // nonzero value, negative ones included.
        if (quiz > 0) {
            mQuizPointView.setVisibility(View.VISIBLE);
        }
        if (adjustment != 0) {
            mAdjustmentPointView.setVisibility(View.VISIBLE);
        }

        // Start and finish times are shown only on free courses; a missing date prints "-".
        if ("free".equals(snap.getString("courseType"))) {
            mTimeView.setVisibility(View.VISIBLE);
            Date finishDate = TeamActivityUtils.getTeamFinishDate(snap);
            mStartTimeText.setText(mStartDate != null ? DateFormat.format("M/d H:mm:ss", mStartDate) : "-");
            mFinishTimeText.setText(finishDate != null ? DateFormat.format("M/d H:mm:ss", finishDate) : "-");
        }
    }

    /**
     * Each team visit carries a reference to the visit document in its member's own activity; the
     * activity is that document's grandparent. Their distances add up to the team's distance.
     */
    private void findMemberActivities() {
        // Clearing first means the map is rebuilt from the current snapshot alone on every call.
        mMemberActivityRefs.clear();
        List<Map<String, Object>> visits = TeamActivityUtils.getTeamVisits(mActivitySnapshot);
        if (visits == null) {
            return;
        }
        for (Map<String, Object> visit : visits) {
            Object user = visit.get("user");
            Object reference = visit.get("reference");
            // A visit is skipped when its user is not a string or its reference is not a document
            // reference. Only the first usable visit of each user decides that user's activity.
            if (!(user instanceof String) || !(reference instanceof DocumentReference)
                    || mMemberActivityRefs.containsKey(user)) {
                continue;
            }
            // For a visit at path a/b/c/d, the first getParent gives collection a/b/c and the
            // second gives document a/b. The second can be null for a root collection, which the
            // check below covers.
            DocumentReference activityRef = ((DocumentReference) reference).getParent().getParent();
            if (activityRef != null) {
                mMemberActivityRefs.put((String) user, activityRef);
            }
        }

        // Copied into a list so the pending count is fixed before any read can return.
        final List<DocumentReference> refs = new ArrayList<>(mMemberActivityRefs.values());
        // Single-element arrays let the lambdas share a running total and a counter, which Java
        // requires to be effectively final. The Firestore completion listeners run on the main
        // thread, so no locking is used.
        final double[] totalDistance = {0.0};
        final int[] pending = {refs.size()};
        for (DocumentReference ref : refs) {
            ref.get().addOnCompleteListener(task -> {
                // A failed read, or a missing or NaN distance, adds nothing but still counts down,
                // so one bad member never holds back the label. Example: distances 1200.5 and 800
                // plus one failed read produce the text for 2000.5.
                if (task.isSuccessful() && task.getResult() != null) {
                    Double distance = task.getResult().getDouble("distance");
                    if (distance != null && !distance.isNaN()) {
                        totalDistance[0] += distance;
                    }
                }
                pending[0]--;
                // The label is written once, when the last read returns. With no member references
                // no read starts, and the label stays "-".
                if (pending[0] == 0 && !isFinishing()) {
                    mDistanceLabel.setText(MathUtils.stringifyDistance(totalDistance[0]));
                }
            });
        }
    }

    /**
     * Joined members, in the caller's order first, then any other joined member.
     */
    private void updateMemberList() {
        // Example: caller ids [b, x, a] and members {a, b, c} give b, a, then c. The id x is not a
        // member and is dropped, and duplicates are skipped. Leftover members follow in the map's
        // own iteration order.
        final Map<String, Map<String, Object>> members = TeamActivityUtils.getTeamMembers(mActivitySnapshot);
        final List<String> memberIds = new ArrayList<>();
        if (members != null) {
            if (mMemberIds != null) {
                for (String memberId : mMemberIds) {
                    if (members.containsKey(memberId) && !memberIds.contains(memberId)) {
                        memberIds.add(memberId);
                    }
                }
            }
            for (String memberId : members.keySet()) {
                if (!memberIds.contains(memberId)) {
                    memberIds.add(memberId);
                }
            }
        }

        // The listener captures the same memberIds list the adapter shows, so a tapped position
        // maps to the right member.
        mMemberListView.setAdapter(new MemberAdapter(this, memberIds, members));
        mMemberListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showMember(memberIds.get(position));
            }
        });
    }

    /**
     * Opens the member's own result when the team document leads to it, otherwise the member's
     * profile.
     */
    private void showMember(String memberId) {
        // Relies on mMemberActivityRefs from findMemberActivities. A member with no usable visit
        // in the team document has no entry and opens the profile instead.
        DocumentReference activityRef = mMemberActivityRefs.get(memberId);
        if (activityRef != null) {
            UiUtils.showResultActivity(this, activityRef.getId(), memberId, mIsTest, mIsAdmin);
        } else {
            UiUtils.showUserActivity(this, memberId);
        }
    }

    /**
     * Builds the team's punches from the visits in the team document, in time order. A control
     * punched again, or punched after the team finished, does not count and is marked invalid.
     * Start and finish visits are not listed.
     */
    @Override
    protected void setupVisits() {
        // Spots are looked up in mSpotsDict, so a visit whose spot is missing from it is left out
        // of the list entirely rather than marked invalid.
        List<Punch> punches = new ArrayList<>();
        List<Map<String, Object>> visits = TeamActivityUtils.getTeamVisits(mActivitySnapshot);
        Map<String, Map<String, Object>> members = TeamActivityUtils.getTeamMembers(mActivitySnapshot);
        Date finishDate = TeamActivityUtils.getTeamFinishDate(mActivitySnapshot);
        // Holds the spots already counted, so only the first valid punch of a control scores.
        Set<String> countedSpotIds = new HashSet<>();

        if (visits != null) {
            for (Map<String, Object> visit : visits) {
                String type = (String) visit.get("type");
                if ("start".equals(type) || "finish".equals(type)) {
                    continue;
                }
                String spotId = (String) visit.get("spot");
                Spot spot = spotId != null ? mSpotsDict.get(spotId) : null;
                if (spot == null) {
                    continue;
                }

                Date timestamp = toDate(visit.get("timestamp"));
                // A punch counts as skipped only when the field is exactly Boolean true; a missing
                // or other value means not skipped.
                boolean skipped = Boolean.TRUE.equals(visit.get("skipped"));
                Number visitScore = (Number) visit.get("visitScore");
                Punch punch = new Punch(spot, visitScore != null ? visitScore.intValue() : 0,
                        null, 0, timestamp, skipped);
                // The repeat check comes before the finish check. Example: control 5 punched at
                // 10:00 and again at 10:05, then control 6 after a 10:30 finish: the second 5 and
                // the 6 are invalid. Non-control spots are never invalidated for repeating, only
                // for coming after the finish.
                if (countedSpotIds.contains(spotId) && spot.getType() == Spot.Type.CONTROL) {
                    punch.setInvalid(true);
                } else if (finishDate != null && timestamp != null && timestamp.after(finishDate)) {
                    punch.setInvalid(true);
                } else {
                    // Only a punch that counts records its spot. A counted skipped punch still
                    // blocks later repeats of that control but does not mark the spot visited.
                    countedSpotIds.add(spotId);
                    if (!skipped) {
                        spot.markAsVisited();
                    }
                }

                String userId = (String) visit.get("user");
                punch.setUserId(userId);
                // The user name comes from the team's member entry, so a punch by a user missing
                // from members gets no name.
                if (members != null && members.get(userId) != null) {
                    punch.setUserName((String) members.get(userId).get("displayName"));
                }
                String imageUrl = (String) visit.get("imageUrl");
                if (!TextUtils.isEmpty(imageUrl)) {
                    punch.setImageUrl(imageUrl);
                }
                Object reference = visit.get("reference");
                if (reference instanceof DocumentReference) {
                    punch.setVisitRef((DocumentReference) reference);
                }
                punches.add(punch);
            }
        }
        // Kept in mPunches as well as shown in the list below.
        mPunches = punches;

        // A final local so the click listener indexes the same list the adapter was given.
        final List<Punch> listed = punches;
        mVisitListView.setAdapter(new TeamPunchAdapter(this, listed));
        mVisitListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping a punch with no image does nothing, because showImage returns on an
                // empty url.
                showImage(listed.get(position).getImageUrl());
            }
        });
        // Redraws the spot label, which may now include the course's control count.
        updateSpotsLabel();
    }

    private void showImage(String imageUrl) {
        // With no url there is nothing to show, so no dialog is opened.
        if (TextUtils.isEmpty(imageUrl)) {
            return;
        }
        ImageDialogFragment fragment = new ImageDialogFragment();
        fragment.setImageUrl(imageUrl);
        fragment.show(getSupportFragmentManager(), "Image");
    }

    @Override
    protected void onRestart() {
        // Refreshes the comment count whenever the screen comes back to the front, such as after
        // the comment list. It is skipped before the first load, while mActivitySnapshot is still
        // null.
        super.onRestart();
        if (mActivitySnapshot != null) {
            updateCommentCount(mActivityRef, mCommentCountView);
        }
    }

    /**
     * Opens the users who liked this team activity, passing only mActivityId.
     */
    @OnClick(R.id.num_likes_text)
    public void showLikeUsers() {
        Intent intent = new Intent(this, ActivityLikeUserListActivity.class);
        intent.putExtra(ActivityLikeUserListActivity.KEY_ACTIVITY_ID, mActivityId);
        startActivity(intent);
    }

    @OnClick({R.id.comment_image_view, R.id.num_comments_text})
    public void showComments() {
        Intent intent = new Intent(this, CommentListActivity.class);
        // Comments are addressed by the full document path, and that path includes the test or
        // live collection chosen in onCreate.
        intent.putExtra(CommentListActivity.KEY_PARENT_PATH, mActivityRef.getPath());
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate just closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Accepts a Firestore Timestamp or a java.util.Date and returns null for anything else, null
     * included. Callers treat that null as an unknown time: it still counts toward spots and is
     * never judged late.
     */
    private static Date toDate(Object value) {
        if (value instanceof Timestamp) {
            return ((Timestamp) value).toDate();
        }
        return value instanceof Date ? (Date) value : null;
    }

    /**
     * One row per member: name, status (waiting, playing, finished or DNF), the points the member
     * scored first for the team, and the member's time.
     */
    private class MemberAdapter extends ArrayAdapter<String> {
        /**
         * May be null; getView checks it before looking up a member entry.
         */
        private final Map<String, Map<String, Object>> mMembers;

        MemberAdapter(Context context, List<String> memberIds, Map<String, Map<String, Object>> members) {
            super(context, R.layout.item_cell_spot, memberIds);
            mMembers = members;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            // A recycled row is reused as is; every field below is set on each bind, so no text
            // from an earlier member is left behind.
            View view = convertView != null ? convertView
                    : getLayoutInflater().inflate(R.layout.item_cell_spot, parent, false);
            String memberId = getItem(position);
            Map<String, Object> member = mMembers != null ? mMembers.get(memberId) : null;

            ImageView imageView = view.findViewById(R.id.image_view);
            TextView titleText = view.findViewById(R.id.title_text);
            TextView titleRightText = view.findViewById(R.id.title_right_text);
            TextView subtitleText = view.findViewById(R.id.subtitle_text);

            String displayName = member != null ? (String) member.get("displayName") : null;
            // A nonempty name entered on joining wins, shown with the default picture.
            if (!TextUtils.isEmpty(displayName)) {
                titleText.setText(displayName);
                imageView.setImageResource(R.drawable.profile_default);
            } else {
                // No name given when joining: the profile's name and picture.
                UiUtils.setUserInfo(getContext(), memberId, titleText, null, imageView,
                        mActivitySnapshot.getString("eventId"));
            }

            if ("point".equals(mActivitySnapshot.getString("courseType"))) {
                titleRightText.setText("");
            } else {
                // Each member's points come from getTeamScoreByMemberId; point courses leave this
                // blank, as the header does.
                titleRightText.setText(String.format(Locale.US, "%d pt",
                        TeamActivityUtils.getTeamScoreByMemberId(mActivitySnapshot, memberId)));
            }

            // Status comes from the dates alone: an end date means finished or DNF depending on
            // playStatus, a start date alone means playing, and neither means waiting. Example:
            // start 9:00:00 and end 10:15:30 append the text for 4530 seconds.
            Date startDate = member != null ? toDate(member.get("startDate")) : null;
            Date endDate = member != null ? toDate(member.get("endDate")) : null;
            String statusText;
            int statusColor;
            if (endDate != null) {
                // member is non-null here, because endDate can only be set when a member entry
                // exists.
                if ("finished".equals(member.get("playStatus"))) {
                    statusText = getString(R.string.team_member_status_finished);
                    statusColor = R.color.flat_color_silver;
                } else {
                    statusText = getString(R.string.team_member_status_dnf);
                    statusColor = R.color.flat_color_alizarin;
                }
                if (startDate != null) {
                    statusText += "  " + MathUtils.stringifySecondCount(
                            (endDate.getTime() - startDate.getTime()) / 1000);
                }
            } else if (startDate != null) {
                statusText = getString(R.string.team_member_status_playing);
                statusColor = R.color.flat_color_emerald;
            } else {
                statusText = getString(R.string.team_member_status_waiting);
                statusColor = R.color.flat_color_sun_flower;
            }
            subtitleText.setText(statusText);
            subtitleText.setTextColor(ContextCompat.getColor(getContext(), statusColor));
            return view;
        }
    }

    /**
     * One row per team punch: photo (or a red cross when skipped), spot, member, time of day and
     * time since the team's start. Punches that do not count are grey.
     */
    private class TeamPunchAdapter extends ArrayAdapter<Punch> {

        TeamPunchAdapter(Context context, List<Punch> punches) {
            super(context, R.layout.item_cell_spot, punches);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            // Reused rows are fully rewritten below, background included.
            View view = convertView != null ? convertView
                    : getLayoutInflater().inflate(R.layout.item_cell_spot, parent, false);
            Punch punch = getItem(position);
            Spot spot = punch.getSpot();

            ImageView imageView = view.findViewById(R.id.image_view);
            TextView titleText = view.findViewById(R.id.title_text);
            TextView titleRightText = view.findViewById(R.id.title_right_text);
            TextView subtitleText = view.findViewById(R.id.subtitle_text);

            if (spot.getType() == Spot.Type.CONTROL) {
                // Controls show their number and name unless they carry no points, in which case
                // only the name is shown; other spots use their title.
                titleText.setText(spot.isNoPoints() ? spot.getName() : spot.getNumber() + " • " + spot.getName());
            } else {
                titleText.setText(spot.getTitle());
            }
            titleRightText.setText(punch.getUserName());

            String timeText = "";
            Date timestamp = punch.getTimestamp();
            if (timestamp != null) {
                timeText = DateFormat.format("M/d H:mm:ss", timestamp).toString();
                if (mStartDate != null) {
                    // Elapsed time counts from the team's start, not the member's own start. A
                    // punch 125 seconds after the team start gets the text for 125 seconds.
                    timeText += "  " + MathUtils.stringifySecondCount(
                            (timestamp.getTime() - mStartDate.getTime()) / 1000);
                }
            }
            subtitleText.setText(punch.isSkipped() ? timeText + " [skipped]" : timeText);

            // A skipped punch shows the red cross instead of loading its photo.
            if (punch.isSkipped()) {
                imageView.setImageResource(R.drawable.close_red);
            } else {
                FirebaseStorageUtils.loadImageCenterCrop(getContext(), punch.getImageUrl(), imageView,
                        R.drawable.placeholder);
            }
            // The background is set on every bind, grey or white, because a reused row would
            // otherwise keep an earlier punch's grey.
            view.setBackgroundColor(ContextCompat.getColor(getContext(),
                    punch.isInvalid() ? R.color.mt_gray : R.color.white));
            return view;
        }
    }
}
