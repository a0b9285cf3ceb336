/*
 * Shows announcements in a RecyclerView, one cell per list item, each with an image and an
 * optional title drawn over it. onCreateViewHolder inflates the cell, and onBindViewHolder hands
 * the item at that position, with the shared activity and listener, to the holder's bind. bind
 * sets the image, the title, the colors and a click handler. Images load through Glide, either
 * from Firebase Storage or from an http(s) URL; any other value clears the image view.
 */
package jp.co.renrirex.playground.map.event;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.util.List;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.announcement.Announcement;
import jp.co.renrirex.playground.storage.GlideApp;

public class AnnouncementAdapter extends RecyclerView.Adapter<AnnouncementAdapter.ViewHolder> {
    private final Activity mActivity;
    /**
     * The caller's list is stored as given, not copied, so later changes to it appear once the
     * adapter is notified.
     */
    private final List<Announcement> mAnnouncements;
    /**
     * May be null; taps then do nothing.
     */
    private final OnSelectedListener mListener;

    public AnnouncementAdapter(Activity activity, List<Announcement> announcements, OnSelectedListener listener) {
        mActivity = activity;
        mAnnouncements = announcements;
        mListener = listener;
    }

    public interface OnSelectedListener {
        void onAnnouncementSelected(Announcement announcement);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView attaches the item view itself.
        View itemView = inflater.inflate(R.layout.item_cell_announcement, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.bind(mActivity, mAnnouncements.get(position), mListener);
    }

    @Override
    public int getItemCount() {
        return mAnnouncements.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.imageView) ImageView mImageView;
        @BindView(R.id.title_text) TextView mTitleView;

        /**
         * Set on every bind before setImage, which needs it for Glide and for the finishing check.
         */
        private Activity mActivity;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        public void bind(Activity activity, Announcement announcement, OnSelectedListener listener) {
            mActivity = activity;
            setImage(announcement.getLocalizedImageUrl());
            if (announcement.isShowTitleOnImage()) {
                setTitle(announcement.getLocalizedTitle());
                String titleColor = announcement.getTitleColor();
                // A color that parseColor rejects, such as "#12", throws IllegalArgumentException
                // and falls back to white; a missing color also gives white.
                if (titleColor != null && !titleColor.isEmpty()) {
                    try {
                        mTitleView.setTextColor(Color.parseColor(titleColor));
                    } catch (IllegalArgumentException e) {
                        mTitleView.setTextColor(Color.WHITE);
                    }
                }
                else {
                    mTitleView.setTextColor(Color.WHITE);
                }
                String bgColor = announcement.getBackgroundColor();
                // Same pattern for the image background, with dark gray as the fallback.
                if (bgColor != null && !bgColor.isEmpty()) {
                    try {
                        mImageView.setBackgroundColor(Color.parseColor(bgColor));
                    } catch (IllegalArgumentException e) {
                        mImageView.setBackgroundColor(Color.DKGRAY);
                    }
                }
                else {
                    mImageView.setBackgroundColor(Color.DKGRAY);
                }
            }
            else {
                // A null text empties the title view, leaving only the image.
                setTitle(null);
            }

            // Replaced on every bind, so a recycled cell reports its current announcement rather
            // than an earlier one.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onAnnouncementSelected(announcement);
                    }
                }
            });
        }

        private void setImage(String imageUrl) {
            // Skips loading while the activity is finishing, so no Glide request is tied to an
            // activity that is going away.
            if (mActivity.isFinishing()) { return; }

            if (imageUrl == null) {
                // Clearing cancels any pending load into this recycled view, so an earlier item's
                // image cannot arrive later.
                GlideApp.with(mActivity).clear(mImageView);
                mImageView.setImageDrawable(null);
            } else if (imageUrl.startsWith("gs://demo-bucket.example")) {
                StorageReference storageRef = FirebaseStorage.getInstance()
                        .getReferenceFromUrl(imageUrl);
                GlideApp.with(mActivity)
                        .load(storageRef)
                        .centerCrop()
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(mImageView);
            } else if (imageUrl.startsWith("http://") || imageUrl.startsWith("https://")) {
                GlideApp.with(mActivity)
                        .load(imageUrl)
                        .centerCrop()
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(mImageView);
            } else {
                GlideApp.with(mActivity).clear(mImageView);
                mImageView.setImageDrawable(null);
            }
        }

        private void setTitle(String title) {
            mTitleView.setText(title);
        }

    }
}
