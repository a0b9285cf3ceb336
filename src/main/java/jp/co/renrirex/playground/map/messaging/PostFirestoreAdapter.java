/*
 * Lists post documents from a Firestore query, with a per-row toggle between the original message
 * and a translated one. The base FirestoreAdapter supplies the snapshots. Each ViewHolder converts
 * its snapshot to a Post, fills the sender header, message and date, and routes row clicks to the
 * listener. Translation state lives in one adapter-wide map keyed by post id, so it survives view
 * recycling. The translate button flips that state, and a successful Post.translate call marks the
 * post translated and asks the adapter to refresh that snapshot's row.
 */
package jp.co.renrirex.playground.map.messaging;

import android.app.Activity;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.map.firestore.FirestoreAdapter;
import jp.co.renrirex.playground.util.UiUtils;

public class PostFirestoreAdapter extends FirestoreAdapter<PostFirestoreAdapter.ViewHolder> {
    private static final String TAG = "PostFirestoreAdapter";

    private final OnPostSelectedListener mListener;
    private final Activity mActivity;
    /**
     * Maps a post id to true while that post shows its localized message; a missing id counts as
     * false, meaning the original is shown.
     */
    private final Map<String, Boolean> mTranslationStates = new HashMap<>();

    public PostFirestoreAdapter(Activity activity, Query query, OnPostSelectedListener listener) {
        super(query);
        mListener = listener;
        mActivity = activity;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new ViewHolder(inflater.inflate(R.layout.item_cell_post, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Each holder receives the Activity so it can load strings and show dialogs, including
        // from the asynchronous translate callback.
        holder.bind(mActivity, getSnapshot(position), mListener);
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.user_image_view)
        ImageView mUserImageView;
        @BindView(R.id.name_text)
        TextView mNameTextView;
        @BindView(R.id.translate_button)
        ImageButton mTranslateButton;
        @BindView(R.id.message_text)
        TextView mMessageTextView;
        @BindView(R.id.date_text)
        TextView mDateTextView;

        private Post mPost;
        private Activity mActivity;

        public ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        public void bind(Activity activity, DocumentSnapshot snapshot,
                         final OnPostSelectedListener listener) {
            mActivity = activity;

            Post post = Post.toObject(snapshot);
            // If the snapshot cannot be turned into a Post, the row keeps whatever the previous
            // bind set.
            if (post == null) {
                return;
            }

            mPost = post;

            // Unlike PostAdapter, a private organizer post shows the event name in parentheses
            // when that name is non-empty, and an empty category name falls through to the generic
            // label.
            if ("organizer".equals(post.getSenderType())) {
                if (post.isPrivate()) {
                    if (post.getEventName() != null && post.getEventName().length() > 0) {
                        mNameTextView.setText(String.format("%s (%s)", mActivity.getString(R.string.organizer), post.getEventName()));
                    } else {
                        mNameTextView.setText(R.string.organizer);
                    }
                } else if ("__all__".equals(post.getCategoryId())) {
                    mNameTextView.setText(R.string.organizer_to_all);
                } else if (post.getCategoryId() != null && post.getCategoryName() != null && post.getCategoryName().length() > 0) {
                    mNameTextView.setText(String.format(mActivity.getString(R.string.organizer_to_format), post.getCategoryName()));
                } else {
                    mNameTextView.setText(R.string.organizer_to_participants);
                }
                mUserImageView.setImageResource(R.drawable.circle_exclamation);
            } else {
                UiUtils.setUserInfo(mActivity, post.getSenderId(), mNameTextView, null, mUserImageView, post.getEventId());
            }

            // The icon reflects the current mode: bubble_character while translated text is shown,
            // bubble_character_fill while the original is shown.
            if (Boolean.TRUE.equals(mTranslationStates.getOrDefault(post.getId(), false))) {
                mTranslateButton.setImageResource(R.drawable.bubble_character);
                mMessageTextView.setText(post.getLocalizedTextForField("message"));
            } else {
                mTranslateButton.setImageResource(R.drawable.bubble_character_fill);
                mMessageTextView.setText(post.getMessage());
            }

            Date date = post.getSendDate();
            // A missing send date leaves the date text unchanged from the previous bind.
            if (date != null) {
                mDateTextView.setText(DateFormat.format("yyyy-MM-dd HH:mm", date));
            }

            // Reads mPost at click time, so the listener gets the post from this holder's most
            // recent successful bind.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onPostSelected(mPost);
                    }
                }
            });

            mTranslateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Switching back needs no translate call: the code clears the flag and rebinds
                    // this row so it shows the original.
                    if (Boolean.TRUE.equals(mTranslationStates.getOrDefault(post.getId(), false))) {
                        mTranslationStates.put(mPost.getId(), false);
                        notifyItemChanged(getAdapterPosition());
                    } else {
                        // The button is disabled while translate runs, which blocks repeated taps,
                        // and the 0.2 alpha dims it.
                        mTranslateButton.setEnabled(false);
                        mTranslateButton.setAlpha(0.2f);
                        // Captured so the callback marks the post it started with, even if this
                        // holder is rebound to another post before the result arrives.
                        final Post translating = mPost;
                        mPost.translate((success, error) -> {
                            mTranslateButton.setEnabled(true);
                            // Restores the button at 0.5 alpha, not the 0.2 busy value, whatever
                            // the outcome.
                            mTranslateButton.setAlpha(0.5f);
                            if (error != null) {
                                UiUtils.showAlertDialog(mActivity, error.getMessage());
                            } else if (!success) {
                                UiUtils.showAlertDialog(mActivity, "Translation failed");
                            } else {
                                // Only success sets the flag; notifySnapshotChanged with the id
                                // asks the base adapter to refresh that post's row, which on
                                // rebind reads the localized message.
                                mTranslationStates.put(translating.getId(), true);
                                notifySnapshotChanged(translating.getId());
                            }
                        });
                    }
                }
            });
        }
    }
}
