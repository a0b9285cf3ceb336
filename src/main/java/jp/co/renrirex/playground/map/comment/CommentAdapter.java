/*
 * Shows Firestore comment documents as list rows: each snapshot is converted to a Comment and
 * bound to a holder that shows the author, the text, a relative time and a translate button. The
 * adapter keeps a translation flag for each comment in a map keyed by comment id. Binding reads
 * that flag to choose between the original and the localized text, and the translate button flips
 * it, asking the comment to translate first when turning it on. Taps on a row go to the listener
 * passed in by the owning screen.
 */
package jp.co.renrirex.playground.map.comment;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.github.marlonlom.utilities.timeago.TimeAgo;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.map.firestore.FirestoreAdapter;
import jp.co.renrirex.playground.util.UiUtils;

public class CommentAdapter extends FirestoreAdapter<CommentAdapter.ViewHolder> {

    private final OnCommentSelectedListener mListener;

    private final Activity mActivity;

    /**
     * The map lives in the adapter rather than the holder, so it outlives row recycling. An id
     * with no entry counts as false, which shows the original text.
     */
    private final Map<String /* commentId */, Boolean> mTranslationStates = new HashMap<>();

    public CommentAdapter(Activity activity, Query query, OnCommentSelectedListener listener) {
        super(query);
        mListener = listener;
        mActivity = activity;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new ViewHolder(inflater.inflate(R.layout.item_cell_comment, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // getSnapshot is inherited from FirestoreAdapter, which holds the query results this
        // adapter displays.
        holder.bind(mActivity, getSnapshot(position), mListener);
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.user_image_view)
        ImageView mUserImageView;

        @BindView(R.id.name_text)
        TextView mNameTextView;

        @BindView(R.id.translate_button)
        ImageButton mTranslateButton;

        @BindView(R.id.comment_text)
        TextView mCommentTextView;

        @BindView(R.id.time_text)
        TextView mTimeTextView;

        private Activity mActivity;

        private Comment mComment;

        public ViewHolder(View itemView) {
            super(itemView);
            // Fills the @BindView fields from the row layout, so they are set before bind is ever
            // called.
            ButterKnife.bind(this, itemView);
        }

        /**
         * Called again each time the holder is reused for another position, so the comment,
         * listeners and texts are replaced on every call.
         */
        public void bind(Activity activity, final DocumentSnapshot snapshot,
                         final OnCommentSelectedListener listener) {
            mActivity = activity;
            Comment comment = Comment.toObject(snapshot);
            mComment = comment;
            // For a snapshot that can't be converted, the row's text and click listeners are
            // cleared and nothing below runs.
            if (null == mComment) {
                mNameTextView.setText(null);
                setCommentText(null);
                mTimeTextView.setText(null);
                itemView.setOnClickListener(null);
                mTranslateButton.setOnClickListener(null);
                return;
            }

            // display user info
            UiUtils.setUserInfo(activity, mComment.getUser(), mNameTextView, null, mUserImageView, null);

            // setup translate button states
            if (Boolean.TRUE.equals(mTranslationStates.getOrDefault(mComment.getId(), false))) {
                // With the flag on, the button shows the outline icon and the text comes from the
                // comment's localized 'comment' field. Otherwise it shows the filled icon and the
                // original text.
                mTranslateButton.setImageResource(R.drawable.bubble_character);
                setCommentText(mComment.getLocalizedTextForField("comment"));
            } else {
                mTranslateButton.setImageResource(R.drawable.bubble_character_fill);
                setCommentText(mComment.getComment());
            }

            /// Set date
            Date date = mComment.getCreatedDate();
            if (null != date) {
                setDate(date);
            }

            // Click listener
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // Reads mComment at tap time, so the listener gets the comment bound most
                        // recently to this holder.
                        listener.onCommentSelected(mComment);
                    }
                }
            });

            // Setup translation
            mTranslateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Turning translation off needs no request: clearing the flag and rebinding
                    // the row brings back the original text.
                    if (Boolean.TRUE.equals(mTranslationStates.getOrDefault(mComment.getId(), false))) {
                        mTranslationStates.put(mComment.getId(), false);
                        notifyItemChanged(getAdapterPosition());
                    } else {
                        // The button is disabled and dimmed while translate runs, so a second tap
                        // can't start another request. The callback re-enables it before checking
                        // either error path.
                        mTranslateButton.setEnabled(false);
                        mTranslateButton.setAlpha(0.2f);

                        // Kept in its own variable because the holder may be rebound to another
                        // comment before the callback fires. The flag and the refresh must use the
                        // comment that was actually translated.
                        final Comment translating = mComment;
                        mComment.translate((success, error) -> {
                            mTranslateButton.setEnabled(true);
                            mTranslateButton.setAlpha(0.5f);

                            if (error != null) {
                                UiUtils.showAlertDialog(mActivity, error.getMessage());
                                return;
                            }

                            if (!success) {
                                UiUtils.showAlertDialog(mActivity, "Translation failed");
                                return;
                            }

                            mTranslationStates.put(translating.getId(), true);
                            // The refresh is keyed by the comment id rather than by
                            // getAdapterPosition(), which may by now refer to a different row.
                            notifySnapshotChanged(translating.getId());
                        });
                    }
                }
            });
        }

        private void setCommentText(String text) {
            mCommentTextView.setText(text);
        }

        private void setDate(Date date) {
            // TimeAgo turns the epoch milliseconds into a phrase relative to the current time.
            String niceDateStr = TimeAgo.using(date.getTime());
            mTimeTextView.setText(niceDateStr);
        }

    }
}
