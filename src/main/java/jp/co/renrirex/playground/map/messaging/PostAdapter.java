/*
 * Shows a fixed in-memory list of Post objects in a RecyclerView, using the item_cell_post_dark
 * layout. Callers hand over a whole list through setPosts, which triggers a full redraw. Each
 * ViewHolder looks up its four views once, and bind fills them from one Post. For organizer posts
 * it picks a header label, and it uses a shorter time format for posts sent today.
 */
package jp.co.renrirex.playground.map.messaging;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Date;
import java.util.List;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.util.UiUtils;

public class PostAdapter extends RecyclerView.Adapter<PostAdapter.ViewHolder> {
    private Context mContext;
    /**
     * Null until setPosts is called; until then the adapter reports zero items, so nothing is
     * bound.
     */
    private List<Post> mPosts = null;

    public PostAdapter(Context context) {
        mContext = context;
    }

    /**
     * Keeps the caller's list reference and redraws every row; later changes to that list appear
     * only after another notify call.
     */
    public void setPosts(List<Post> posts) {
        mPosts = posts;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_cell_post_dark, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (mPosts == null) {
            return;
        }
        holder.bind(mPosts.get(position));
    }

    @Override
    public int getItemCount() {
        if (mPosts == null) {
            return 0;
        }
        return mPosts.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView mUserImageView;
        private TextView mNameTextView;
        private TextView mMessageTextView;
        private TextView mDateTextView;

        public ViewHolder(View itemView) {
            super(itemView);
            mUserImageView = itemView.findViewById(R.id.user_image_view);
            mNameTextView = itemView.findViewById(R.id.name_text);
            mMessageTextView = itemView.findViewById(R.id.message_text);
            mDateTextView = itemView.findViewById(R.id.date_text);
        }

        public void bind(Post post) {
            // Organizer posts get a label instead of a user lookup, checked in this order:
            // private, addressed to all categories, a named category, then a generic participants
            // label.
            if ("organizer".equals(post.getSenderType())) {
                if (post.isPrivate()) {
                    mNameTextView.setText(mContext.getString(R.string.organizer_to_you));
                } else if ("__all__".equals(post.getCategoryId())) {
                    mNameTextView.setText(mContext.getString(R.string.organizer_to_all));
                } else if (post.getCategoryId() != null && post.getCategoryName() != null) {
                    mNameTextView.setText(String.format(mContext.getString(R.string.organizer_to_format), post.getCategoryName()));
                } else {
                    mNameTextView.setText(mContext.getString(R.string.organizer_to_participants));
                }
                mUserImageView.setImageResource(R.drawable.circle_exclamation);
            } else {
                // For other senders, UiUtils fills the name and avatar views from the sender id
                // and event id.
                UiUtils.setUserInfo(mContext, post.getSenderId(), mNameTextView, null, mUserImageView, post.getEventId());
            }
            mMessageTextView.setText(post.getMessage());

            Date date = post.getSendDate();
            // Posts sent today show only the time, such as 14:05; older posts add the year, month
            // and day before it.
            if (DateUtils.isToday(date.getTime())) {
                mDateTextView.setText(DateFormat.format("HH:mm", date));
            } else {
                mDateTextView.setText(DateFormat.format("yyyy-MM-dd HH:mm", date));
            }
        }
    }
}
