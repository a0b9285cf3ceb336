/*
 * Adapter for a draggable list of categories. Each item is a pair of a Long, used as the item's
 * unique id, and a category DocumentSnapshot, whose "name" field fills the row's text. The row
 * layout, grab-handle view id and long-press drag mode are fixed at construction and handed to
 * every ViewHolder. Row clicks and long clicks do nothing.
 */
package jp.co.renrirex.playground.map.editor;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.util.Pair;

import com.google.firebase.firestore.DocumentSnapshot;
import com.woxthebox.draglistview.DragItemAdapter;

import java.util.ArrayList;

import jp.co.renrirex.playground.R;

class CategoryDragItemAdapter extends DragItemAdapter<Pair<Long, DocumentSnapshot>, CategoryDragItemAdapter.ViewHolder> {
    private final int mLayoutId;
    private final int mGrabHandleId;
    private final boolean mDragOnLongPress;

    CategoryDragItemAdapter(ArrayList<Pair<Long, DocumentSnapshot>> list, int layoutId, int grabHandleId, boolean dragOnLongPress) {

        mLayoutId = layoutId;
        mGrabHandleId = grabHandleId;
        mDragOnLongPress = dragOnLongPress;
        // setItemList stores the list as mItemList, which binding and id lookup read by position.
        setItemList(list);
    }

    @Override
    public CategoryDragItemAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(mLayoutId, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CategoryDragItemAdapter.ViewHolder holder, int position) {

        // The drag base class binds its own state first; the row text is filled in after.
        super.onBindViewHolder(holder, position);

        Pair<Long, DocumentSnapshot> pair = mItemList.get(position);
        DocumentSnapshot categorySnapshot = pair.second;
        String categoryName = categorySnapshot.getString("name");
        holder.mText.setText(categoryName);

        // The whole pair is kept on the row view, so code holding only the view can recover both
        // the id and the snapshot.
        holder.itemView.setTag(mItemList.get(position));
    }

    @Override
    public long getUniqueItemId(int position) {

        // The pair's Long is returned as the id, so callers must give each pair a distinct value.
        return mItemList.get(position).first;
    }

    class ViewHolder extends DragItemAdapter.ViewHolder {

        TextView mText;

        ViewHolder(final View itemView) {

            // The inner class reads the adapter's grab-handle id and drag mode, which makes every
            // row draggable the same way.
            super(itemView, mGrabHandleId, mDragOnLongPress);
            mText = (TextView) itemView.findViewById(R.id.text);
        }

        @Override
        public void onItemClicked(View view) {

        }

        @Override
        public boolean onItemLongClicked(View view) {

            // Returning false leaves the long click unconsumed.
            return false;
        }
    }

}
