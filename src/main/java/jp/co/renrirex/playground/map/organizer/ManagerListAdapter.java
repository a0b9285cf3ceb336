/*
 * Binds a list of user ids to rows showing each user's name, email and photo, and turns a tap into
 * a callback tagged with the adapter's role. The list is shared with the caller rather than
 * copied, and both row count and binding read its current contents. The caller must therefore
 * notify the adapter after changing it.
 */
package jp.co.renrirex.playground.map.organizer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import jp.co.renrirex.playground.Consts;
import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.util.UiUtils;

/**
 * One of the owner, manager and operator lists of ManagerListActivity. It shows the user ids of
 * the list it is given (kept by reference: the caller refills it and notifies), each row loading
 * the user's name, email and photo, and reports a tapped row with the list's role.
 */
public class ManagerListAdapter extends RecyclerView.Adapter<ManagerListAdapter.ViewHolder> {

    public interface OnUserSelectedListener {
        void onUserSelected(String userId, Consts.EventAdminType type);
    }

    private final Context mContext;
    private final Consts.EventAdminType mType;
    private final List<String> mUserIds;
    private final OnUserSelectedListener mListener;

    public ManagerListAdapter(Context context, Consts.EventAdminType type, List<String> userIds,
                              OnUserSelectedListener listener) {
        mContext = context;
        mType = type;
        mUserIds = userIds;
        mListener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cell_manager, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The position indexes the shared list directly, so the list must not shrink without a
        // matching notify call.
        final String userId = mUserIds.get(position);
        // Clears the row first, then fills it when users/{userId} arrives; a row rebound to
        // another user meanwhile ignores the late answer.
        UiUtils.setUserInfo(mContext, userId, holder.mNameText, holder.mEmailText, holder.mImageView, null);
        // The listener captures this row's user id at bind time and is replaced on each rebind, so
        // a recycled row reports its current user.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener, taps on rows do nothing.
                if (mListener != null) {
                    mListener.onUserSelected(userId, mType);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows.
        return mUserIds != null ? mUserIds.size() : 0;
    }

    /**
     * Finds the three views once per inflated row, so rebinding a recycled row needs no further
     * lookups.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView mImageView;
        final TextView mNameText;
        final TextView mEmailText;

        ViewHolder(View itemView) {
            super(itemView);
            mImageView = itemView.findViewById(R.id.user_image_view);
            mNameText = itemView.findViewById(R.id.name_text);
            mEmailText = itemView.findViewById(R.id.email_text);
        }
    }
}
