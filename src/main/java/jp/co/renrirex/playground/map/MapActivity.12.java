package jp.co.renrirex.playground.map;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.map.model.Run;
import jp.co.renrirex.playground.map.symbol.Spot;
import jp.co.renrirex.playground.util.TeamActivityUtils;
import jp.co.renrirex.playground.util.recyclerview.TeamViewAdapter;

/**
 * Map display and play screen.
 */
public class MapActivity extends BaseMessageMapActivity implements OnMapReadyCallback,
        GoogleMap.OnCameraMoveListener, GoogleMap.OnCameraIdleListener,
        GoogleMap.OnCameraChangeListener, Punchable {

    // Run document
    private Run mRun;

    // Team score stuff
    private boolean mIsTeamScoreMode;
    private int mTeamSize;
    private int mTeamNumber;
    private DocumentSnapshot mTeamActivitySnapshot;
    private List<Map<String, Object>> mTeamLogs;

    // Team score UI stuff
    private TextView mTeamHeaderLabel;
    private View mTeamPanel;
    private View mTeamContentView;
    private TeamViewAdapter mTeamViewAdapter;


    /**
     * Returns the team play time in seconds. If the activity is not in team score mode (or the team
     * data is not loaded), returns the duration of the run document, or 0 without one.
     *
     * @return team play time
     */
    private int getTeamDurationSecs() {
        // The team duration requires the team snapshot; until it loads, the run's own duration is
        // used.
        if (mIsTeamScoreMode && mTeamActivitySnapshot != null) {
            return TeamActivityUtils.getTeamDurationSecs(mTeamActivitySnapshot);
        } else if (mRun != null) {
            return mRun.getDurationSecsInt();
        }
        return 0;
    }

    /**
     * Returns the number of punched (by mine or team if the activity is in team score mode)
     * control spots. If the activity is not in team score mode (or the team data is not loaded),
     * returns the counter of the run document, or 0 without one.
     *
     * @return the number of punched control spots
     */
    private int getNumPunchedControlSpots() {
        // Team score data loaded?
        if (mIsTeamScoreMode && mTeamActivitySnapshot != null) {
            // Counts only CONTROL spots, using isPunchedSpot, which covers punches by the team in
            // team score mode.
            int num = 0;
            for (Spot spot : mAllSpots) {
                if (spot.getType() != Spot.Type.CONTROL) {
                    continue;
                }
                if (isPunchedSpot(spot)) {
                    num++;
                }
            }
            return num;
        } else {
            // Use simple counter in run document
            if (mRun != null) {
                // Outside team score mode, or before the team snapshot loads, the run document's
                // own counter is used, or 0 without a run.
                return mRun.getNumPunchedControlSpots();
            } else {
                return 0;
            }
        }
    }

    /**
     * Show/hide and update the team panel.
     */
    private void updateTeamPanel() {
        if (mTeamPanel == null) {
            return;
        }
        // Returning here leaves the panel's current visibility unchanged until the first snapshot
        // arrives.
        if (mTeamActivitySnapshot == null) {
            // Waiting for snapshot
            return;
        }
        // The panel is shown only in team score mode for a real team: more than one member slot
        // and a positive team number.
        if (!mIsTeamScoreMode || mTeamSize <= 1 || mTeamNumber <= 0) {
            mTeamPanel.setVisibility(View.GONE);
        } else {
            mTeamPanel.setVisibility(View.VISIBLE);
            updateTeamHeader();
            // Member and log text are rebuilt only while the content view is expanded; the header
            // is always refreshed.
            if (mTeamContentView.getVisibility() == View.VISIBLE) {
                updateTeamMemberText();
                updateTeamLogText();
            }
        }
    }

    private void updateTeamHeader() {
        if (mTeamHeaderLabel == null) {
            return;
        }

        // Summary in the panel header
        Map<String, Map<String, Object>> members = TeamActivityUtils.getTeamMembers(mTeamActivitySnapshot);
        // Shows at least 1 member even when the member map is missing or empty.
        int membersCount = members == null ? 1 : Math.max(1, members.size());
        String playStatus = TeamActivityUtils.getTeamPlayStatus(mTeamActivitySnapshot);
        String playStatusText;
        if ("ready".equals(playStatus)) {
            playStatusText = getString(R.string.team_member_status_waiting);
        } else if ("running".equals(playStatus)) {
            playStatusText = getString(R.string.team_member_status_playing);
            // A "running" team in a mass-start category whose start date is still in the future is
            // shown as ready.
            if (mCategory != null && mCategory.isMassStart()) {
                Date startDate = TeamActivityUtils.getTeamStartDate(mTeamActivitySnapshot);
                if (startDate != null && startDate.after(new Date())) {
                    playStatusText = getString(R.string.team_member_status_ready);
                }
            }
        } else if ("finished".equals(playStatus)) {
            playStatusText = getString(R.string.team_member_status_finished);
        } else if ("cancelled".equals(playStatus)) {
            playStatusText = getString(R.string.team_member_status_dnf);
        } else {
            playStatusText = "";
        }

        String mainText;
        String teamName = TeamActivityUtils.getTeamName(mTeamActivitySnapshot);
        // With a name the header reads e.g. "5 Blue (2/4) <status>"; without one, "<team> 5 (2/4)
        // <status>".
        if (teamName != null && teamName.length() > 0) {
            mainText = String.format(Locale.US,"%d %s", mTeamNumber, teamName);
        } else {
            mainText = String.format(Locale.US, "%s %d", getString(R.string.team), mTeamNumber);
        }
        mTeamHeaderLabel.setText(String.format(Locale.US, "%s (%d/%d) %s", mainText, membersCount, mTeamSize, playStatusText));
    }

    private void updateTeamMemberText() {
        if (mTeamActivitySnapshot == null) {
            mTeamViewAdapter.setText(0, getString(R.string.loading));
            return;
        }

        // Slot 0 holds the member list; it is cleared before the member check so an empty team
        // shows no stale names.
        mTeamViewAdapter.setText(0, "");
        Map<String, Map<String, Object>> members = TeamActivityUtils.getTeamMembers(mTeamActivitySnapshot);
        if (members == null || members.size() == 0) {
            return;
        }

        SpannableStringBuilder sb = new SpannableStringBuilder();
        List<Map<String, Object>> values = new ArrayList<>(members.values());
        // Members are ordered by join time; members without joinedAt are placed last, keeping
        // their relative order since the sort is stable.
        Collections.sort(values, new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> lhs, Map<String, Object> rhs) {
                Timestamp lhsDate = ((Timestamp)lhs.get("joinedAt"));
                Timestamp rhsDate = ((Timestamp)rhs.get("joinedAt"));
                if (lhsDate == null && rhsDate == null) {
                    return 0;
                } else if (lhsDate == null) {
                    return 1;
                } else if (rhsDate == null) {
                    return -1;
                } else {
                    return lhsDate.compareTo(rhsDate);
                }
            }
        });
        for (Map<String, Object> memberData : values) {
            // Only members whose status is "joined" are listed.
            if (!"joined".equals(memberData.get("memberStatus"))) {
                continue;
            }
            sb.append((String)memberData.get("displayName"), new ForegroundColorSpan(Color.WHITE), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            String playStatus = (String)memberData.get("playStatus");
            Timestamp startDate = (Timestamp)memberData.get("startDate");
            Timestamp endDate = (Timestamp)memberData.get("endDate");
            String playStatusText;
            int playStatusColor;
            // An end date takes precedence over the start date: a stopped member shows finished
            // only if playStatus is "finished", otherwise DNF.
            if (endDate != null) {
                // Play stopped
                if ("finished".equals(playStatus)) {
                    playStatusText = getString(R.string.team_member_status_finished);
                    playStatusColor = ContextCompat.getColor(this, R.color.flat_color_silver);
                } else {
                    playStatusText = getString(R.string.team_member_status_dnf);
                    playStatusColor = ContextCompat.getColor(this, R.color.flat_color_alizarin);
                }
            } else if (startDate != null) {
                // During a mass start whose start time is still ahead, the member shows as ready
                // instead of playing.
                if (startDate.toDate().after(new Date()) && mCategory != null && mCategory.isMassStart()) {
                    // Ready (mass start)
                    playStatusText = getString(R.string.team_member_status_ready);
                    playStatusColor = ContextCompat.getColor(this, R.color.flat_color_emerald);
                } else {
                    // Playing
                    playStatusText = getString(R.string.team_member_status_playing);
                    playStatusColor = ContextCompat.getColor(this, R.color.flat_color_emerald);
                }
            } else {
                // Waiting
                playStatusText = getString(R.string.team_member_status_waiting);
                playStatusColor = ContextCompat.getColor(this, R.color.flat_color_sun_flower);
            }
            // Play status is bold and colored, after the member name.
            sb.append("  ");
            sb.append(playStatusText);
            // The span range is computed after appending, covering exactly the status text just
            // added; e.g. length 20 and a 7-char status gives 13 to 20.
            sb.setSpan(new StyleSpan(Typeface.BOLD), sb.length() - playStatusText.length(), sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.setSpan(new ForegroundColorSpan(playStatusColor), sb.length() - playStatusText.length(), sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.append("\n");
        }
        mTeamViewAdapter.setText(0, sb);
    }

    private void updateTeamLogText() {
        // Slot 1 of the adapter holds the log text; it is cleared first so it stays empty while
        // data is missing.
        mTeamViewAdapter.setText(1, "");

        if (mTeamActivitySnapshot == null || mTeamLogs == null) {
            return;
        }

        SpannableStringBuilder sb = new SpannableStringBuilder();
        for (int i = 0; i < mTeamLogs.size(); i++) {
            Map<String, Object> log = mTeamLogs.get(i);
            Date timestamp = (Date)log.get("timestamp");
            // Entries without a timestamp or message are skipped rather than shown half-filled.
            if (timestamp == null) {
                continue;
            }
            String message = (String)log.get("message");
            if (message == null) {
                continue;
            }
            String timestampText = DateFormat.format("yyyy-MM-dd HH:mm:ss", timestamp).toString();
            SpannableString timestampSpan = new SpannableString(timestampText);
            timestampSpan.setSpan(new ForegroundColorSpan(Color.LTGRAY), 0, timestampText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.append(timestampSpan);
            // Only the first entry gets a plain line break after its timestamp; every later one
            // gets a 1.5x-sized break, which makes that timestamp line taller and visually
            // separates entries.
            if (i == 0) {
                sb.append("\n");
            } else {
                SpannableString breakLine = new SpannableString("\n");
                breakLine.setSpan(new RelativeSizeSpan(1.5f), 0, breakLine.length(), 0);
                sb.append(breakLine);
            }
            SpannableString messageSpan = new SpannableString(message);
            messageSpan.setSpan(new ForegroundColorSpan(Color.WHITE), 0, message.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.append(messageSpan);
            sb.append("\n");
        }
        mTeamViewAdapter.setText(1, sb);
    }

    private void updateTeamLogs() {
        if (mTeamActivitySnapshot == null) {
            return;
        }
        Map<String, Map<String, Object>> members = TeamActivityUtils.getTeamMembers(mTeamActivitySnapshot);
        Map<String, Map<String, Object>> visits = (Map<String, Map<String, Object>>)mTeamActivitySnapshot.get("visits");
        // Set of "control logs"
        Set<Map<String, Object>> logs = new HashSet<>();
        // "control logs" are excerpts from the visits of the team activity
        if (visits != null) {
            for (Map<String, Object> _visit : visits.values()) {
                final Map<String, Object> visit = _visit;
                if ("control".equals(visit.get("type"))) {
                    logs.add(new HashMap<String, Object>() {
                        {
                            put("timestamp", ((Timestamp) visit.get("timestamp")).toDate());
                            put("user", visit.get("user"));
                            put("type", "control");
                            put("spot", visit.get("spot"));
                        }
                    });
                }
            }
        }
        // Current time, to skip start logs that are still in the future
        Date now = new Date();
        if (members != null) {
            for (final String userId : members.keySet()) {
                Map<String, Object> memberData = members.get(userId);
                final Timestamp startTime = (Timestamp)memberData.get("startDate");
                final Timestamp endTime = (Timestamp)memberData.get("endDate");
                final String playStatus = (String)memberData.get("playStatus");
                // A start time after now (a mass start not yet reached) produces no start log, so
                // the log never announces a start ahead of time.
                if (startTime != null && startTime.toDate().before(now)) {
                    // Add log only if already started (not before the mass start)
                    logs.add(new HashMap<String, Object>() {
                        {
                            put("timestamp", startTime.toDate());
                            put("user", userId);
                            put("type", "start");
                        }
                    });
                }
                // Any end date produces a log: "finish" only when playStatus is "finished", every
                // other status becomes "dnf".
                if (endTime != null) {
                    if ("finished".equals(playStatus)) {
                        logs.add(new HashMap<String, Object>() {
                            {
                                put("timestamp", endTime.toDate());
                                put("user", userId);
                                put("type", "finish");
                            }
                        });
                    } else {
                        logs.add(new HashMap<String, Object>() {
                            {
                                put("timestamp", endTime.toDate());
                                put("user", userId);
                                put("type", "dnf");
                            }
                        });
                    }
                }
            }
        }
        // Sort by timestamp (ascending)
        List<Map<String, Object>> sortedLogs = new ArrayList<>(logs);
        // Every entry carries a Date under "timestamp": visit timestamps and member start/end
        // Timestamps are converted with toDate() when the entry is built.
        Collections.sort(sortedLogs, new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> lhs, Map<String, Object> rhs) {
                Date lhsDate = (Date)lhs.get("timestamp");
                Date rhsDate = (Date)rhs.get("timestamp");
                return lhsDate.compareTo(rhsDate);
            }
        });
        // Generate log messages
        Set<String> punchedControls = new HashSet<>(); // consider only once for each control punch
        List<Map<String, Object>> teamLogs = new ArrayList<>();
        for (Map<String, Object> entry : sortedLogs) {
            final String user = (String)entry.get("user");
            final String userName = members.get(user).get("displayName") != null ? members.get(user).get("displayName").toString() : "(noname)";
            final String message;
            final String type = (String)entry.get("type");
            if ("start".equals(type)) {
                message = String.format(Locale.US, getString(R.string.team_member_has_started_format), userName);
            } else if ("finish".equals(type)) {
                message = String.format(Locale.US, getString(R.string.team_member_has_finished_format), userName);
            } else if ("dnf".equals(type)) {
                message = String.format(Locale.US, getString(R.string.team_member_has_aborted_format), userName);
            } else if ("control".equals(type)) {
                final String spotId = (String)entry.get("spot");
                // The logs are sorted ascending before this check, so only the earliest punch of
                // each control is shown, credited to the member who made it; later punches of the
                // same spot by teammates are dropped.
                if (punchedControls.contains(spotId)) {
                    // Already punched by another team member.
                    // Do not show more than once.
                    continue;
                } else {
                    punchedControls.add(spotId);
                }
                Spot spot = getSpot(spotId);
                message = String.format(Locale.US, getString(R.string.team_member_has_scored_format),
                        userName, spot.getName(), spot.getNumber());
            } else {
                message = getString(R.string.unknown);
            }
            teamLogs.add(new HashMap<String, Object>() {
                {
                    put("timestamp", entry.get("timestamp"));
                    put("message", message);
                }
            });
        }
        // The list is replaced as a whole, so updateTeamLogText always renders one consistent,
        // time-ordered snapshot.
        mTeamLogs = teamLogs;
    }

}
