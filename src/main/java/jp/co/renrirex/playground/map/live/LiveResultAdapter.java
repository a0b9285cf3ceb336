/*
 * Shows live activity rows in a RecyclerView, one for each Firestore activity document in the
 * supplied list. onBindViewHolder passes that snapshot and the adapter-wide settings (category
 * display, course length, shared user cache, click listener) to ViewHolder.bind. bind hides any
 * row whose livePrivacy is not "everyone". For the rest it fills the avatar and name from the user
 * cache or a Firestore users fetch, then battery and category info, a score chosen by course type
 * and status, and an elapsed or remaining time. Every holder shares the same user cache map, which
 * grows as fetches complete.
 */
package jp.co.renrirex.playground.map.live;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentSnapshot;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.map.result.OnResultSelectedListener;
import jp.co.renrirex.playground.util.ActivityUtils;
import jp.co.renrirex.playground.util.DeviceUtils;
import jp.co.renrirex.playground.util.FirebaseStorageUtils;
import jp.co.renrirex.playground.util.FirestoreUtils;
import jp.co.renrirex.playground.util.MathUtils;
import jp.co.renrirex.playground.util.UserUtils;

public class LiveResultAdapter extends RecyclerView.Adapter<LiveResultAdapter.ViewHolder> {

    /**
     * The adapter keeps this reference and does not copy the list, so getItemCount and binding
     * read whatever the caller's list holds at that moment.
     */
    private final List<DocumentSnapshot> mSnapshots;
    private boolean mShowCategoryName;
    private int mCourseDurationSecs;
    /**
     * Maps a user id to that user's document data. Every holder reads and fills this map, so each
     * user is fetched at most once per completed fetch. If the caller passed its own map, it sees
     * the new entries.
     */
    private final @NonNull Map<String, Map<String, Object>> mUsersCache;
    private final OnResultSelectedListener mListener;
    private final FragmentActivity mActivity;

    public LiveResultAdapter(
            @NonNull FragmentActivity activity,
            List<DocumentSnapshot> snapshots,
            int courseDurationSecs,
            @Nullable Map<String, Map<String, Object>> usersCache,
            OnResultSelectedListener listener) {
        mSnapshots = snapshots;
        mShowCategoryName = false;
        mCourseDurationSecs = courseDurationSecs;
        // A null argument gets a private empty map, so holders can always read and write the
        // cache.
        mUsersCache = usersCache == null ? new HashMap<>() : usersCache;
        mListener = listener;
        mActivity = activity;
    }

    /**
     * Nothing is refreshed here; the new value shows only on rows bound after the call.
     */
    public void setShowCategoryName(boolean showCategoryName) {
        mShowCategoryName = showCategoryName;
    }

    /**
     * Like setShowCategoryName, this takes effect at the next bind. The value is the course length
     * that updateTimeText counts remaining time against.
     */
    public void setCourseDurationSecs(int courseDurationSecs) {
        mCourseDurationSecs = courseDurationSecs;
    }

    @Override
    public @NonNull LiveResultAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView attaches the row itself.
        return new ViewHolder(inflater.inflate(R.layout.item_cell_live_result, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull LiveResultAdapter.ViewHolder holder, int position) {
        // Settings are passed at every bind rather than at creation, so a recycled holder always
        // picks up the current values.
        holder.bind(mActivity, mSnapshots.get(position), mShowCategoryName, mCourseDurationSecs, mUsersCache, mListener);
    }

    @Override
    public int getItemCount() {
        return mSnapshots.size();
    }

    /**
     * The views are filled by ButterKnife.bind in the constructor. They are package-private so the
     * binding class can assign them.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.user_image_view)
        ImageView mUserImageView;
        @BindView(R.id.name_text)
        TextView mNameTextView;
        @BindView(R.id.info_text)
        TextView mInfoTextView;
        @BindView(R.id.score_text)
        TextView mScoreTextView;
        @BindView(R.id.time_text)
        TextView mTimeTextView;

        /**
         * These hold the arguments of the latest bind. The async user fetch compares mSnapshot by
         * reference to tell whether the holder still shows the same row.
         */
        private @NonNull FragmentActivity mActivity;
        private boolean mShowCategoryName;
        private int mCourseDurationSecs;
        private @NonNull Map<String, Map<String, Object>> mUsersCache;
        private DocumentSnapshot mSnapshot;

        public ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        /**
         * Setting GONE alone is not all this does: the layout size is also set to 0×0 so a hidden
         * row takes no space. Showing restores full width and wrap-content height. A recycled
         * holder may have been hidden before, so bind calls this on every path.
         */
        public void setVisible(boolean visible) {
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) itemView.getLayoutParams();
            if (visible) {
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                itemView.setVisibility(View.VISIBLE);
            } else {
                itemView.setVisibility(View.GONE);
                layoutParams.height = 0;
                layoutParams.width = 0;
            }
            itemView.setLayoutParams(layoutParams);
        }

        public void bind(
                @NonNull FragmentActivity activity,
                DocumentSnapshot activitySnap,
                boolean showCategoryName,
                int courseDurationSecs,
                @NonNull Map<String, Map<String, Object>> usersCache,
                OnResultSelectedListener listener) {
            final String status;
            int color;

            mActivity = activity;
            mSnapshot = activitySnap;
            mShowCategoryName = showCategoryName;
            mCourseDurationSecs = courseDurationSecs;
            mUsersCache = usersCache;
            String livePrivacy = activitySnap.getString("livePrivacy");
            // A missing livePrivacy counts as public. Any other value, such as "friends", hides
            // the row and returns before any content is written.
            if (livePrivacy != null && !livePrivacy.equals("everyone")) {
                setVisible(false);
                return;
            }
            setVisible(true);
            status = activitySnap.getString("status");
            color = ActivityUtils.getColor(activitySnap);
            // The avatar and name are cleared first so a recycled holder never shows the previous
            // user while a fetch is pending.
            mUserImageView.setVisibility(View.INVISIBLE);
            setNameText("");
            String userId = activitySnap.getString("user");
            Map<String, Object> userData = mUsersCache.get(userId);
            if (userData != null) {
                // setUserData sizes the avatar background from the image height. Before the first
                // layout pass the height is 0, so the call is posted to run after layout.
                if (mUserImageView.getHeight() > 0) {
                    setUserData(userData, color);
                } else {
                    itemView.post(() -> {
                        setUserData(userData, color);
                    });
                }
            } else {
                // On a cache miss the users document is fetched. Only success is handled, so if
                // the fetch fails the name stays blank and the avatar stays invisible.
                FirestoreUtils.getRootCollection("users")
                        .document(userId)
                        .get()
                        .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                            @Override
                            public void onSuccess(DocumentSnapshot snapshot) {
                                // Responses whose id differs from the requested user are ignored.
                                if (snapshot.getId().equals(userId)) {
                                    Map<String, Object> data = snapshot.getData();
                                    if (data != null) {
                                        // The cache is filled even when the holder has moved on,
                                        // so a later bind for this user needs no fetch.
                                        mUsersCache.put(userId, data);
                                        // Skips applying when this holder has since been bound to another row.
                                        if (mSnapshot == activitySnap) {
                                            setUserData(data, color);
                                        }
                                    }
                                }
                            }
                        });
            }
            // For example, a running activity with batteryLevel 25 and categoryName "Elite", with
            // category display on, gives the low battery marker, "25%", a bullet separator, then
            // "Elite". Levels above 30 or below 0 add nothing.
            StringBuilder infoBuilder = new StringBuilder();
            if ("running".equals(status)) {
                Long batteryLevel = activitySnap.getLong("batteryLevel");
                if (batteryLevel != null) {
                    int batteryLevelInt = batteryLevel.intValue();
                    if (batteryLevelInt >= 0 && batteryLevelInt <= 30) {
                        infoBuilder.append("\uD83E\uDEAB"); // low battery emoji (U+1FAAB)
                        infoBuilder.append(batteryLevelInt);
                        infoBuilder.append("%");
                    }
                }
            }
            if (mShowCategoryName && activitySnap.getString("categoryName") != null) {
                if (infoBuilder.length() > 0) {
                    infoBuilder.append(" \u2022 ");
                }
                infoBuilder.append(activitySnap.getString("categoryName"));
            }
            // An empty info line collapses the view entirely instead of leaving a blank line.
            if (infoBuilder.length() > 0) {
                mInfoTextView.setVisibility(View.VISIBLE);
                mInfoTextView.setText(infoBuilder);
            } else {
                mInfoTextView.setVisibility(View.GONE);
            }
            // On point courses a cancelled run shows the DNF string and a finished run shows "F".
            // Otherwise a positive grossScore is shown, for example "120"; zero or missing shows
            // "S".
            if ("point".equals(activitySnap.getString("courseType"))) {
                if ("cancelled".equals(status)) {
                    setScoreText(R.string.dnf);
                } else if ("finished".equals(status)) {
                    setScoreText( "F");
                } else {
                    Long grossScore = activitySnap.getLong("grossScore");
                    if (grossScore != null && grossScore.intValue() > 0) {
                        setScoreText(grossScore.toString());
                    } else {
                        setScoreText("S");
                    }
                }
            } else {
                // On other courses a cancelled run shows DNF, and everything else shows the score
                // with a " pt" suffix, or "- pt" when there is no score.
                if ("cancelled".equals(status)) {
                    setScoreText(R.string.dnf);
                } else {
                    Long score = activitySnap.getLong("score");
                    if (score == null) {
                        setScoreText("- pt");
                    } else {
                        setScoreText(score + " pt");
                    }
                }
            }
            // Final states, cancelled or finished, get a bold score. The typeface is reset
            // otherwise because holders are reused.
            if ("cancelled".equals(status) || "finished".equals(status)) {
                mScoreTextView.setTypeface(Typeface.DEFAULT_BOLD);
            } else {
                mScoreTextView.setTypeface(Typeface.DEFAULT);
            }
            updateTimeText(activitySnap);

            // A new click listener is set at each bind. It captures this bind's snapshot, so a tap
            // reports the row currently shown. A null listener makes taps do nothing.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onResultSelected(activitySnap);
                    }
                }
            });
        }

        /**
         * The display name comes from UserUtils with the user data, this activity's data and its
         * event id. The avatar background is a rounded shape in the activity's colour, with a
         * radius scaled from the image's measured height.
         */
        private void setUserData(Map<String, Object> userData, int color) {
            mUserImageView.setVisibility(View.VISIBLE);
            setUserImage((String) userData.get("imageUrl"));
            setNameText(UserUtils.getDisplayName(userData, mSnapshot.getData(), mSnapshot.getString("event")));

            float displayDensity = DeviceUtils.getDisplayDensity();
            GradientDrawable background = new GradientDrawable();
            background.setCornerRadius(0.5f * mUserImageView.getHeight() * displayDensity);
            background.setColor(color);
            mUserImageView.setBackground(background);
        }

        private void setUserImage(String imageName) {
            // Image loading is skipped once the activity is finishing, so no load starts for a
            // closing screen.
            if (mActivity.isFinishing()) {
                return;
            }
            FirebaseStorageUtils.loadImageCircleCrop(
                    mActivity, imageName, mUserImageView, R.drawable.profile_default);
        }

        private void setNameText(String text) {
            mNameTextView.setText(text);
        }

        private void setScoreText(String text) {
            mScoreTextView.setText(text);
        }

        private void setScoreText(int resId) {
            mScoreTextView.setText(resId);
        }

        /**
         * Colour and typeface are reset first because earlier binds of a reused holder may have
         * set red, gray or bold. duration stays -1 when no elapsed time can be derived.
         */
        private void updateTimeText(DocumentSnapshot activitySnap) {
            int duration = -1;

            mTimeTextView.setTextColor(Color.BLACK);
            mTimeTextView.setTypeface(Typeface.DEFAULT);
            Date startDate = activitySnap.getDate("startDate");
            Date endDate = activitySnap.getDate("endDate");
            if (startDate == null) {
                mTimeTextView.setText("");
                return;
            } else if (startDate.after(new Date())) {
                mTimeTextView.setText(R.string.waiting_for_start_short);
                mTimeTextView.setTextColor(Color.DKGRAY);
                return;
            }

            boolean isRunning = "running".equals(activitySnap.getString("status"));
            if (!isRunning) {
                mTimeTextView.setTypeface(Typeface.DEFAULT_BOLD);
            }
            Long durationLong = activitySnap.getLong("duration");

            Boolean isPausedBoolean = activitySnap.getBoolean("isPaused");
            boolean isPaused = (isPausedBoolean != null && isPausedBoolean);

            // A running activity with a stored duration and durationAt counts from the stored
            // value. If it is paused, the value is shown as is. If not, the seconds since
            // durationAt are added; for example 120 stored 30 s ago gives 150. Without those
            // fields it counts from startDate.
            if (isRunning) {
                Date durationAt = activitySnap.getDate("durationAt");
                if (durationAt != null && durationLong != null) {
                    if (isPaused) {
                        duration = durationLong.intValue();
                    } else {
                        duration = durationLong.intValue() + (int) ((System.currentTimeMillis() - durationAt.getTime()) / 1000);
                    }
                } else {
                    duration = (int) ((System.currentTimeMillis() - startDate.getTime()) / 1000);
                }
            } else if (endDate != null) {
                if (durationLong != null) {
                    duration = durationLong.intValue();
                } else {
                    duration = (int) (endDate.getTime() - startDate.getTime()) / 1000;
                }
            }

            // Point courses show elapsed time. " *" is appended when skipped is true, then a space
            // and the source value when present. With duration -1 the text is set to null, which
            // clears it.
            if ("point".equals(activitySnap.getString("courseType"))) {
                String durationString = null;
                if (duration >= 0) {
                    durationString = MathUtils.stringifySecondCount(duration);
                    Boolean skipped = activitySnap.getBoolean("skipped");
                    if (skipped != null && skipped) {
                        durationString += " *";
                    }
                    if (activitySnap.getString("source") != null) {
                        durationString += " ";
                        durationString += activitySnap.getString("source");
                    }
                }
                mTimeTextView.setText(durationString);
            } else {
                // Other courses show remaining time, course length minus elapsed; for example 3600
                // − 3700 = −100 seconds. Without a positive course length or a known duration the
                // text is cleared.
                if (mCourseDurationSecs <= 0 || duration < 0) {
                    mTimeTextView.setText(null);
                } else {
                    int timeSecs = mCourseDurationSecs - duration;
                    mTimeTextView.setText(MathUtils.stringifySecondCount(timeSecs));
                    // Overtime is red. A running activity picks the bright or light red by the
                    // parity of the current second, so successive binds alternate. The early
                    // return keeps the paused colouring below from overriding the red.
                    if (timeSecs < 0) {
                        if (isRunning) {
                            if ((System.currentTimeMillis() / 1000) % 2 == 0) {
                                mTimeTextView.setTextColor(Color.parseColor("#FF0000"));
                            } else {
                                mTimeTextView.setTextColor(Color.parseColor("#FF8080"));
                            }
                        } else {
                            mTimeTextView.setTextColor(Color.RED);
                        }
                        return;
                    }
                }
            }
            // A running, paused activity alternates between the two paused colours by second
            // parity. Every other case ends black.
            if (isRunning && isPaused) {
                if ((System.currentTimeMillis() / 1000) % 2 == 0) {
                    mTimeTextView.setTextColor(mActivity.getResources().getColor(R.color.time_paused));
                } else {
                    mTimeTextView.setTextColor(mActivity.getResources().getColor(R.color.time_paused_light));
                }
            } else {
                mTimeTextView.setTextColor(Color.BLACK);
            }
        }
    }
}
