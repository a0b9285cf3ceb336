/*
 * Lists live user location documents in a RecyclerView using the same row layout as the live
 * result list. Each bind shows the user's avatar and name from a shared cache or a Firestore users
 * fetch, colours the avatar red for "active" status and gray otherwise, and shows a low battery
 * note for "running" status. Score and time text are always cleared. Taps report the row's
 * location snapshot to OnUserLocationSelectedListener.
 */
package jp.co.renrirex.playground.map.live;

import android.graphics.Color;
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

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.util.DeviceUtils;
import jp.co.renrirex.playground.util.FirebaseStorageUtils;
import jp.co.renrirex.playground.util.FirestoreUtils;
import jp.co.renrirex.playground.util.UserUtils;

public class LiveUserLocationAdapter extends RecyclerView.Adapter<LiveUserLocationAdapter.ViewHolder> {

    private final List<DocumentSnapshot> mSnapshots;
    /**
     * Maps a user id to that user's document data and is shared by every holder. Fetched users are
     * added here, so a caller-supplied map also sees them.
     */
    private final @NonNull Map<String, Map<String, Object>> mUsersCache;
    private final OnUserLocationSelectedListener mListener;
    private final FragmentActivity mActivity;

    public LiveUserLocationAdapter(
            @NonNull FragmentActivity activity,
            List<DocumentSnapshot> snapshots,
            @Nullable Map<String, Map<String, Object>> usersCache,
            OnUserLocationSelectedListener listener) {
        mSnapshots = snapshots;
        // A null argument is replaced by a private empty map so holders never need a null check.
        mUsersCache = usersCache == null ? new HashMap<>() : usersCache;
        mListener = listener;
        mActivity = activity;
    }

    @Override
    public @NonNull LiveUserLocationAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // This reuses the live result row layout, so the holder binds the same five view ids.
        return new ViewHolder(inflater.inflate(R.layout.item_cell_live_result, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull LiveUserLocationAdapter.ViewHolder holder, int position) {
        // The activity, cache and listener are passed at every bind, so recycled holders always
        // use the adapter's current objects.
        holder.bind(mActivity, mSnapshots.get(position), mUsersCache, mListener);
    }

    @Override
    public int getItemCount() {
        return mSnapshots.size();
    }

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
         * These keep the latest bind's values. mSnapshot is compared by reference in the fetch
         * callback to detect that the holder was rebound.
         */
        private @NonNull FragmentActivity mActivity;
        private @NonNull Map<String, Map<String, Object>> mUsersCache;
        private DocumentSnapshot mSnapshot;

        public ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        public void bind(
                @NonNull FragmentActivity activity,
                DocumentSnapshot userLocSnap,
                @NonNull Map<String, Map<String, Object>> usersCache,
                OnUserLocationSelectedListener listener) {
            final String status;
            int color;

            mActivity = activity;
            mSnapshot = userLocSnap;
            mUsersCache = usersCache;
            status = userLocSnap.getString("status");
            // Only the exact status "active" gives red. Any other value, including null or
            // "running", gives gray.
            if ("active".equals(status)) {
                color = Color.RED;
            } else {
                color = Color.GRAY;
            }
            // The previous user's avatar and name are cleared so a recycled row shows nothing
            // while the lookup runs.
            mUserImageView.setVisibility(View.INVISIBLE);
            setNameText("");
            String userId = userLocSnap.getString("userId");
            Map<String, Object> userData = mUsersCache.get(userId);
            if (userData != null) {
                // The avatar background radius depends on the measured image height. Before layout
                // that height is 0, so the call is posted until after layout.
                if (mUserImageView.getHeight() > 0) {
                    setUserData(userData, color);
                } else {
                    itemView.post(() -> {
                        setUserData(userData, color);
                    });
                }
            } else {
                // A cache miss fetches the users document. Failures are not handled, so the name
                // stays empty and the avatar hidden.
                FirestoreUtils.getRootCollection("users")
                        .document(userId)
                        .get()
                        .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                            @Override
                            public void onSuccess(DocumentSnapshot snapshot) {
                                // Applies only data for the user this bind requested, and only while
                                // this holder still shows the row of this bind.
                                if (snapshot.getId().equals(userId)) {
                                    Map<String, Object> data = snapshot.getData();
                                    if (data != null) {
                                        // The result is cached even if the holder has since moved
                                        // to another row.
                                        mUsersCache.put(userId, data);
                                        if (mSnapshot == userLocSnap) {
                                            setUserData(data, color);
                                        }
                                    }
                                }
                            }
                        });
            }

            StringBuilder infoBuilder = new StringBuilder();
            // Battery is checked only for status "running". A level of 0 to 30, for example 12,
            // shows the marker followed by "12%".
            if ("running".equals(status)) {
                Long batteryLevel = userLocSnap.getLong("batteryLevel");
                if (batteryLevel != null) {
                    int batteryLevelInt = batteryLevel.intValue();
                    if (batteryLevelInt >= 0 && batteryLevelInt <= 30) {
                        infoBuilder.append("\uD83E\uDEAB"); // low battery emoji (U+1FAAB)
                        infoBuilder.append(batteryLevelInt);
                        infoBuilder.append("%");
                    }
                }
            }
            // With no battery note the info view collapses, since this list has no category text.
            if (infoBuilder.length() > 0) {
                mInfoTextView.setVisibility(View.VISIBLE);
                mInfoTextView.setText(infoBuilder);
            } else {
                mInfoTextView.setVisibility(View.GONE);
            }
            // Both are cleared each bind so a recycled row keeps no text from before.
            mScoreTextView.setText("");
            mTimeTextView.setText("");

            // Each bind installs a listener that captures its own snapshot. A null listener makes
            // taps do nothing.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onUserLocationSelected(userLocSnap);
                    }
                }
            });
        }

        /**
         * Shows the avatar, loads the image, and sets the name from UserUtils using the user data
         * and this location's data and event. The background is a rounded shape in the status
         * colour, with a radius scaled from the image height.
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
            // No image load starts once the activity is finishing.
            if (mActivity.isFinishing()) {
                return;
            }
            FirebaseStorageUtils.loadImageCircleCrop(
                    mActivity, imageName, mUserImageView, R.drawable.profile_default);
        }

        private void setNameText(String text) {
            mNameTextView.setText(text);
        }
    }
}
