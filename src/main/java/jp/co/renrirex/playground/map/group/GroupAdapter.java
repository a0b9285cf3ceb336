package jp.co.renrirex.playground.map.group;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.util.FirebaseStorageUtils;

/**
 * Shows groups, one row each with the group's icon, name and member count. A tap hands the group
 * to the listener. The list may be null, which shows nothing.
 */
public class GroupAdapter extends RecyclerView.Adapter<GroupAdapter.ViewHolder> {

    public interface OnSelectedListener {
        void onSelected(Group group);
    }

    private List<Group> mGroups;
    private final OnSelectedListener mListener;

    public GroupAdapter(List<Group> groups, OnSelectedListener listener) {
        mGroups = groups;
        mListener = listener;
    }

    /**
     * Only replaces the list. The caller must notify the adapter for the change to appear.
     */
    public void setGroups(List<Group> groups) {
        mGroups = groups;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_cell_group, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.bind(mGroups.get(position));
    }

    @Override
    public int getItemCount() {
        return mGroups == null ? 0 : mGroups.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private final ImageView mIconView;
        private final TextView mNameText;
        private final TextView mSubtitleText;

        ViewHolder(View itemView) {
            super(itemView);
            mIconView = itemView.findViewById(R.id.image_view);
            mNameText = itemView.findViewById(R.id.title_text);
            mSubtitleText = itemView.findViewById(R.id.subtitle_text);
        }

        void bind(final Group group) {
            Context context = itemView.getContext();
            mNameText.setText(group.getName());
            mSubtitleText.setText(String.format(context.getString(R.string.member_count_format),
                    group.getMemberCount()));
            // The default icon first, so a reused row never keeps another group's icon while
            // loading, and a group without an icon keeps it.
            mIconView.setImageResource(R.drawable.group_icon_default);
            FirebaseStorageUtils.loadImageCenterCrop(context, group.getIconUrl(), mIconView,
                    R.drawable.group_icon_default);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onSelected(group);
                    }
                }
            });
        }
    }
}
