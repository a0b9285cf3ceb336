/*
 * Binds announcements to the platform's two-line list row, the title in text1 and the formatted
 * release date in text2. Taps go straight to the listener given at construction, with the bound
 * item; the adapter keeps no selection of its own.
 */
package jp.co.renrirex.playground.announcement;

import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Plain list of announcements: one row per item with its title and release date. The list is
 * held by reference; its owner changes it and notifies the adapter.
 */
public class SimpleAnnouncementAdapter extends RecyclerView.Adapter<SimpleAnnouncementAdapter.ViewHolder> {

    private final List<Announcement> mAnnouncements;
    private final OnSelectedListener mListener;

    public SimpleAnnouncementAdapter(List<Announcement> announcements, OnSelectedListener listener) {
        mAnnouncements = announcements;
        mListener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(android.R.layout.simple_list_item_2, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Indexes the owner's list directly, so its size and order must match what the adapter was
        // last notified of.
        holder.bind(mAnnouncements.get(position), mListener);
    }

    @Override
    public int getItemCount() {
        return mAnnouncements.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView mTitleTextView;
        private final TextView mDateTextView;

        ViewHolder(View itemView) {
            super(itemView);
            mTitleTextView = itemView.findViewById(android.R.id.text1);
            mDateTextView = itemView.findViewById(android.R.id.text2);
        }

        void bind(final Announcement announcement, final OnSelectedListener listener) {
            mTitleTextView.setSingleLine(true);
            mTitleTextView.setText(announcement.getLocalizedTitle());
            mDateTextView.setSingleLine(true);
            // A missing release date leaves the line empty; otherwise the date and 24-hour time
            // are formatted in the device's time zone.
            mDateTextView.setText(announcement.getReleaseDate() == null ? ""
                    : DateFormat.format("yyyy-MM-dd HH:mm", announcement.getReleaseDate()));
            // Set again on each bind because rows are recycled, so a tap always reports the item
            // shown now; a null listener makes taps do nothing.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onSelected(announcement);
                    }
                }
            });
        }
    }

    public interface OnSelectedListener {
        void onSelected(Announcement announcement);
    }
}
