/*
 * Shows a caller-supplied list of spots as a three-column grid in a dialog that nearly fills the
 * screen. Each cell is marked as visited or not by matching its spot id against the punch list.
 * The caller sets spots, punches and event id, and may hide the save button, before the view is
 * created, because onCreateView reads them only once. Tapping a cell opens a spot detail dialog
 * with the matching punch. The save button renders every cell off-screen into one tall image and
 * inserts it into the device's media store.
 */
package jp.co.renrirex.playground.map;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import java.util.ArrayList;
import java.util.List;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.map.model.Punch;
import jp.co.renrirex.playground.map.symbol.Spot;
import jp.co.renrirex.playground.util.FirebaseStorageUtils;
import jp.co.renrirex.playground.util.UiUtils;
import jp.co.renrirex.playground.util.UserPhoto;
import jp.co.renrirex.playground.util.UserPhotoUtils;
import jp.co.renrirex.playground.util.recyclerview.GridSpacingItemDecoration;

public class SpotGridDialogFragment extends DialogFragment {

    /**
     * Read only in onCreateView; null leaves the grid without an adapter.
     */
    List<Spot> mSpots;
    /**
     * Searched linearly by getPunch for every bound cell and every tap; null makes every spot show
     * as not visited.
     */
    List<Punch> mPunches;
    String mEventId;

    /**
     * Read only in onCreateView, so calling hideSaveButton after the view exists has no effect.
     */
    boolean mHideSaveButton;

    @BindView(R.id.recyclerView) RecyclerView mRecyclerView;
    @BindView(R.id.saveText) TextView mSaveText;

    public void setSpots(List<Spot> spots) {
        mSpots = spots;
    }

    public void setPunches(List<Punch> punches) {
        mPunches = punches;
    }

    public void setEventId(String eventId) {
        mEventId = eventId;
    }

    public void hideSaveButton() {
        mHideSaveButton = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle arg0) {
        super.onActivityCreated(arg0);

        Dialog dialog = getDialog();

        // Sizes the window to 98% of screen width and 96% of height, truncated: a 1080x1920 pixel
        // display gives 1058x1843.
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        DisplayMetrics metrics = getResources().getDisplayMetrics();

        int width = (int) (metrics.widthPixels * 0.98);
        int height = (int) (metrics.heightPixels * 0.96);

        params.width = width;
        params.height = height;

        dialog.getWindow().setAttributes(params);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_spot_grid, container, false);
        // Binding must come before the early return below so mRecyclerView, mSaveText and the two
        // click handlers are wired even when there are no spots.
        ButterKnife.bind(this, view);

        // With no spots no adapter is attached, so a later save finds none and shows the error
        // dialog.
        if (mSpots == null) {
            return view;
        }

        if (mHideSaveButton) {
            mSaveText.setVisibility(View.GONE);
        }

        // The adapter copies the list, so later changes to the caller's list do not reach the
        // grid.
        final CustomArrayAdapter adapter = new CustomArrayAdapter(getActivity(), mSpots);
        adapter.setClickListener(new ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Spot spot = adapter.getItem(position);
                showSpotDetailFragment(spot);
            }
        });

        mRecyclerView.setHasFixedSize(true);
        // The column count of three here must match the divisions by three and the i % 3
        // arithmetic in getScreenshotFromRecyclerView.
        mRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
        mRecyclerView.addItemDecoration(new GridSpacingItemDecoration(3, 5, true));
        mRecyclerView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onDestroyView() {
        if (mRecyclerView != null) {
            // Detaching the adapter on view teardown lets the RecyclerView release its bound
            // holders before the views go away.
            mRecyclerView.setAdapter(null);
        }
        super.onDestroyView();
    }

    private void showSpotDetailFragment(Spot spot) {
        if (spot == null) {
            return;
        }

        SpotDetailDialogFragment fragment = new SpotDetailDialogFragment();
        fragment.setSpot(spot);
        fragment.setEventId(mEventId);
        fragment.setShowsUserPhotos(true);
        // Null is passed through when the spot has no punch.
        fragment.setPunch(getPunch(spot));
        fragment.show(getActivity().getSupportFragmentManager(), "Spot");
    }

    private Punch getPunch(Spot spot) {
        if (mPunches == null || spot == null) {
            return null;
        }
        for (Punch punch : mPunches) {
            // Matching uses equals on the spot's id, so that id must be non-null; when several
            // punches share a spot, the first in list order wins.
            if (spot.getSpotId().equals(punch.getSpot().getSpotId())) {
                return punch;
            }
        }
        return null;
    }

    @OnClick(R.id.saveText)
    public void saveView(View view) {
        Bitmap bitmap = getScreenshotFromRecyclerView(mRecyclerView);
        if (bitmap != null) {
            try {
                // Empty title and description are passed; an exception shows the error alert and
                // skips the confirmation.
                MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), bitmap, "", "");
            } catch (Exception e) {
                UiUtils.showAlertDialog(getContext(), "Error", "Image couldn't be saved");
                return;
            }
            UiUtils.showInfoDialog(getContext(), R.string.confirmation, R.string.image_saved_to_device);
        } else {
            // handle error
            UiUtils.showAlertDialog(getContext(), "Error", "Image couldn't be saved");
        }
    }

    @OnClick(R.id.closeText)
    public void closeDialog() {
        dismiss();
    }

    private static Bitmap getScreenShot(View view) {
        // The drawing cache is enabled only long enough to build a bitmap from it.
        view.setDrawingCacheEnabled(true);
        Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
        view.setDrawingCacheEnabled(false);
        return bitmap;
    }

    /**
     * Renders every cell off-screen, not just the visible ones, and stitches them into one tall
     * three-column image. Returns null when no adapter is attached or there is nothing to draw.
     */
    private static Bitmap getScreenshotFromRecyclerView(RecyclerView view) {
        RecyclerView.Adapter adapter = view.getAdapter();
        Bitmap bigBitmap = null;
        if (adapter != null) {
            int size = adapter.getItemCount();
            Paint paint = new Paint();
            int iHeight = 0;
            // Max heap in KiB. LruCache's default sizeOf counts each entry as 1, so cacheSize
            // limits the number of cells kept: a 262144 KiB heap gives 32768 entries.
            final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

            // Cache size is set to 1/8th of available memory
            final int cacheSize = maxMemory / 8;
            LruCache<String, Bitmap> bitmaCache = new LruCache<>(cacheSize);
            for (int i = 0; i < size; i++) {
                // A fresh holder is created and bound for every position rather than taking
                // on-screen views, which is what lets cells scrolled out of sight be drawn.
                RecyclerView.ViewHolder holder = adapter.createViewHolder(view, adapter.getItemViewType(i));
                adapter.onBindViewHolder(holder, i);
                // Each cell is measured at one third of the RecyclerView width with unbounded
                // height, so its drawing cache has its natural height.
                holder.itemView.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth() / 3, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                holder.itemView.layout(0, 0, holder.itemView.getMeasuredWidth(),
                        holder.itemView.getMeasuredHeight());
                holder.itemView.setDrawingCacheEnabled(true);
                holder.itemView.buildDrawingCache();
                Bitmap drawingCache = holder.itemView.getDrawingCache();
                if (drawingCache != null) {
                    // Keyed by the position as text; a cell whose drawing cache is null gets no
                    // entry.
                    bitmaCache.put(String.valueOf(i), drawingCache);
                }

                // one row height per three cells
                if (i % 3 == 0) {
                    iHeight += holder.itemView.getMeasuredHeight();
                }
            }

            // No items, or first cells of zero height, yield null, which saveView reports as an
            // error.
            if (iHeight == 0) {
                return bigBitmap;
            }
            // ARGB_8888 uses 4 bytes per pixel, so a 1058 by 3000 image takes about 12.7 MB.
            Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), iHeight, Bitmap.Config.ARGB_8888);
            Canvas bigCanvas = new Canvas(bitmap);
            // White fills any area no cell covers, such as the empty columns of a short last row.
            bigCanvas.drawColor(Color.WHITE);

            int top = 0;
            for (int i = 0; i < size; i++) {
                Bitmap cached = bitmaCache.get(String.valueOf(i));
                int column = i % 3;
                // Integer division fixes the column offsets: a width of 1058 gives 352, so columns
                // start at 0, 352 and 704.
                bigCanvas.drawBitmap(cached, view.getMeasuredWidth() / 3 * column, top, paint);
                // The next row starts below the third cell's height, while the canvas height above
                // was summed from each row's first cell.
                if (column == 2) {
                    top += cached.getHeight();
                }
                // Each cell bitmap is recycled once drawn, because the holders created above are
                // not used again.
                cached.recycle();
            }
            return bitmap;
        }
        return bigBitmap;
    }

    /**
     * An inner class, so binding can use the fragment's getPunch, mEventId, getActivity and
     * getResources.
     */
    private class CustomArrayAdapter extends RecyclerView.Adapter<CustomArrayAdapter.ViewHolder> {
        private final LayoutInflater mInflater;
        private final List<Spot> mSpots;
        private ItemClickListener mClickListener;

        CustomArrayAdapter(Context context, List<Spot> data) {
            mInflater = LayoutInflater.from(context);
            mSpots = new ArrayList<>(data);
        }

        // inflates the cell layout from xml when needed
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = mInflater.inflate(R.layout.item_grid_spot, parent, false);
            return new ViewHolder(view);
        }

        // binds the data to the view and textview in each cell
        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            final Spot spot = getItem(position);
            // The punch decides both the styling and the preferred image source below.
            final Punch punch = getPunch(spot);

            // A non-empty subname goes on its own line above the name.
            if (!TextUtils.isEmpty(spot.getSubname())) {
                holder.mTitleView.setText(spot.getSubname() + "\n" + spot.getName());
            } else {
                holder.mTitleView.setText(spot.getName());
            }

            // Each style is set in both branches, so a recycled holder never keeps the previous
            // cell's colours, text or alpha. Visited cells show the punch time on two lines, such
            // as date then 9:05:07.
            if (punch != null) {
                holder.mNumberView.setBackgroundColor(getResources().getColor(R.color.flat_color_wet_asphalt));
                holder.mSubtitleView
                        .setText(DateFormat.format("yyyy-MM-dd\nH:mm:ss", punch.getTimestamp()));

                holder.mImageView.setAlpha(1.0f);
                holder.mTitleView.setTextColor(Color.BLACK);
                holder.mSubtitleView.setTextColor(Color.BLACK);
            } else {
                holder.mNumberView.setBackgroundColor(getResources().getColor(R.color.flat_color_silver));
                holder.mSubtitleView
                        .setText(R.string.not_visited);

                holder.mImageView.setAlpha(0.5f);
                holder.mTitleView.setTextColor(Color.GRAY);
                holder.mSubtitleView.setTextColor(Color.GRAY);
            }

            // Visibility is set both ways for the same reason of holder reuse.
            if (spot.isNoPoints()) {
                holder.mNumberView.setVisibility(View.GONE);
            } else {
                holder.mNumberView.setVisibility(View.VISIBLE);
                holder.mNumberView.setText(spot.getNumbersText());
            }

            String imageUrl;
            // Image priority: the punch's photo, then the spot's image, then the first user photo
            // fetched below.
            if (punch != null && punch.getImageUrl() != null) {
                imageUrl = punch.getImageUrl();
            } else {
                imageUrl = spot.getImageUrl();
            }

            final String TAG = spot.getSpotId();
            // The spot id tag lets the asynchronous callbacks below detect that the holder has
            // since been rebound to another spot and drop the stale image.
            holder.mImageView.setTag(TAG);

            if (imageUrl != null) {
                FirebaseStorageUtils.loadImage(getActivity(), imageUrl,
                        new CustomTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                if (!TAG.equals(holder.mImageView.getTag())) {
                                    return;
                                }
                                holder.mImageView.setImageBitmap(resource);
                            }

                            @Override public void onLoadCleared(Drawable placeholder) {
                                // do nothing
                            }
                        });
            } else {
                // The placeholder stays when the photo callback brings a null or empty list; its
                // exception argument is not read.
                holder.mImageView.setImageResource(R.drawable.placeholder);

                UserPhotoUtils.getUserPhotos(spot.getSpotId(), mEventId, 1, new UserPhotoUtils.UserPhotosCallback() {
                    @Override public void done(List<UserPhoto> userPhotos, Exception e) {
                        if (TAG.equals(holder.mImageView.getTag())) {
                            if (userPhotos != null && !userPhotos.isEmpty()) {
                                FirebaseStorageUtils.loadImage(getActivity(), userPhotos.get(0).imageUrl,
                                        new CustomTarget<Bitmap>() {
                                            @Override
                                            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                                if (!TAG.equals(holder.mImageView.getTag())) {
                                                    return;
                                                }
                                                holder.mImageView.setImageBitmap(resource);
                                            }

                                            @Override public void onLoadCleared(Drawable placeholder) {
                                                // do nothing
                                            }
                                        });
                            }
                        }
                    }
                });
            }
        }

        // total number of cells
        @Override
        public int getItemCount() {
            return mSpots.size();
        }

        // stores and recycles views as they are scrolled off screen
        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            ImageView mImageView;
            TextView mNumberView;
            TextView mTitleView;
            TextView mSubtitleView;

            ViewHolder(View itemView) {
                super(itemView);
                mImageView = (ImageView) itemView.findViewById(R.id.image_view);
                mNumberView = (TextView) itemView.findViewById(R.id.number_text);
                mTitleView = (TextView) itemView.findViewById(R.id.title_text);
                mSubtitleView = (TextView) itemView.findViewById(R.id.subtitle_text);
                // The holder reads mClickListener at click time, so a listener set after holders
                // exist still receives clicks.
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                if (mClickListener != null) {
                    // Reports the adapter position, which the fragment's listener uses to look up
                    // the spot.
                    mClickListener.onItemClick(view, getAdapterPosition());
                }
            }
        }

        // convenience method for getting data at click position
        Spot getItem(int id) {
            return mSpots.get(id);
        }

        // allows clicks events to be caught
        void setClickListener(ItemClickListener itemClickListener) {
            this.mClickListener = itemClickListener;
        }
    }

    /**
     * Receives the clicked cell view and its adapter position from the grid adapter.
     */
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}
