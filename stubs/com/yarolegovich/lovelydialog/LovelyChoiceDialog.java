/*
 * Stand-in for LovelyDialog's LovelyChoiceDialog (com.yarolegovich:lovely-dialog, not served): a
 * dialog listing choices (strings, or the rows of an ArrayAdapter). Tapping a row closes the
 * dialog and reports the row's position and item.
 */
package com.yarolegovich.lovelydialog;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LovelyChoiceDialog extends AbsLovelyDialog<LovelyChoiceDialog> {

    public interface OnItemSelectedListener<T> {
        void onItemSelected(int position, T item);
    }

    private ArrayAdapter<?> mAdapter;
    private List<?> mItems;
    private OnItemSelectedListener<?> mListener;

    public LovelyChoiceDialog(Context context) {
        super(context);
    }

    public <T> LovelyChoiceDialog setItems(T[] items, OnItemSelectedListener<T> listener) {
        return setItems(Arrays.asList(items), listener);
    }

    public <T> LovelyChoiceDialog setItems(List<T> items, OnItemSelectedListener<T> listener) {
        mItems = new ArrayList<>(items);
        mAdapter = null;
        mListener = listener;
        return this;
    }

    /** The adapter's own views are shown, one row per item. */
    public <T> LovelyChoiceDialog setItems(ArrayAdapter<T> adapter, OnItemSelectedListener<T> listener) {
        mAdapter = adapter;
        mItems = null;
        mListener = listener;
        return this;
    }

    @Override
    protected void fillContent(LinearLayout content) {
        if (mAdapter != null) {
            // Every row is built up front in a plain LinearLayout, with no convertView reuse.
            // LovelyDialog's LovelyChoiceDialog instead shows its choices in a ListView, which
            // builds rows only as they scroll into view.
            for (int i = 0; i < mAdapter.getCount(); i++) {
                View row = mAdapter.getView(i, null, content);
                bindRow(row, i, mAdapter.getItem(i));
                content.addView(row);
            }
        } else if (mItems != null) {
            for (int i = 0; i < mItems.size(); i++) {
                Object item = mItems.get(i);
                TextView row = new TextView(context);
                row.setText(String.valueOf(item));
                row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                row.setPadding(0, dp(12), 0, dp(12));
                bindRow(row, i, item);
                content.addView(row);
            }
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void bindRow(View row, int position, Object item) {
        row.setClickable(true);
        row.setOnClickListener(v -> {
            dismiss();
            if (mListener != null) {
                ((OnItemSelectedListener) mListener).onItemSelected(position, item);
            }
        });
    }
}
