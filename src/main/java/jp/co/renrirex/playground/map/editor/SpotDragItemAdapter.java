/*
 * Backs a drag-to-reorder list of course spots, each item a pair of a stable id and a Firestore
 * snapshot. The drag library holds the item list and moves entries as the user drags. Binding
 * numbers each row from its current position, so the numbers follow the new order. The stable id
 * lets the library track an item across moves, and each row's view carries its pair as a tag.
 */
package jp.co.renrirex.playground.map.editor;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.util.Pair;

import com.google.firebase.firestore.DocumentSnapshot;
import com.woxthebox.draglistview.DragItemAdapter;

import java.util.ArrayList;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.map.model.SpotData;
import jp.co.renrirex.playground.util.FirebaseStorageUtils;

class SpotDragItemAdapter extends DragItemAdapter<Pair<Long, DocumentSnapshot>, SpotDragItemAdapter.ViewHolder> {

    private final int mLayoutId;
    private final int mGrabHandleId;
    private final boolean mDragOnLongPress;
    private final Activity mActivity;

    /**
     * setItemList hands the list to the base class, which then exposes it as mItemList for binding
     * and ids.
     */
    SpotDragItemAdapter(Activity activity, ArrayList<Pair<Long, DocumentSnapshot>> list, int layoutId,
                               int grabHandleId, boolean dragOnLongPress) {
        mActivity = activity;
        mLayoutId = layoutId;
        mGrabHandleId = grabHandleId;
        mDragOnLongPress = dragOnLongPress;
        setItemList(list);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(mLayoutId, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        SpotData spotData = SpotData.toObject(mItemList.get(position).second);
        // The badge is position plus one, e.g. the first row shows "1", so rows take new numbers
        // when they are rebound after a drag.
        holder.setNumber((position + 1) + "");
        holder.setImage(spotData.getImageUrl());
        holder.setTitle(spotData.getName());

        // The tag lets code that holds only the row view get back to its id and snapshot.
        holder.itemView.setTag(mItemList.get(position));
    }

    @Override
    public long getUniqueItemId(int position) {
        return mItemList.get(position).first;
    }

    class ViewHolder extends DragItemAdapter.ViewHolder {
        TextView mNumberView;
        ImageView mImageView;
        TextView mTitleView;

        ViewHolder(final View itemView) {
            // The grab handle id and long-press flag are passed to the base class, which uses them
            // to decide how a drag starts on this row.
            super(itemView, mGrabHandleId, mDragOnLongPress);
            mNumberView = itemView.findViewById(R.id.number_text);
            mImageView = itemView.findViewById(R.id.image_view);
            mTitleView = itemView.findViewById(R.id.title_text);
        }

        private void setImage(String imageUrl) {
            // Skips loading into a finishing activity, leaving the image view unchanged.
            if (mActivity.isFinishing()) {
                return;
            }
            FirebaseStorageUtils.loadImageCenterCrop(mActivity, imageUrl, mImageView, R.drawable.placeholder);
        }

        private void setNumber(String number) {
            // Null or empty text gives a blank white badge and light gray title.
            if (TextUtils.isEmpty(number)) {
                mNumberView.setText("");
                mNumberView.setBackgroundColor(Color.WHITE);
                mTitleView.setTextColor(Color.LTGRAY);
                return;
            }

            mNumberView.setText(number);
            mNumberView.setBackgroundColor(mActivity.getResources().getColor(R.color.flat_color_wet_asphalt));
            mTitleView.setTextColor(Color.BLACK);
        }

        private void setTitle(String title) {
            mTitleView.setText(title);
        }

        @Override
        public void onItemClicked(View view) {

        }

        @Override
        public boolean onItemLongClicked(View view) {
            return false;
        }

    }
}
