/*
 * Shows a list of tag strings, one text row per tag, using the platform's simple one-line list
 * item layout, and reports the text of a tapped row to a listener. The adapter keeps the caller's
 * list itself, so the caller changes that list and then notifies the adapter.
 */
package jp.co.renrirex.playground.map.event;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * タグの一覧を表示するアダプター
 */
public class TagAdapter extends RecyclerView.Adapter<TagAdapter.ViewHolder> {

  /**
   * This is the caller's list object; TagListActivity clears and refills it in place before
   * calling notifyDataSetChanged.
   */
  List<String> mTags;
  private final OnTagSelectedListener mListener;

  public TagAdapter(final List<String> tags, final OnTagSelectedListener listener) {
    mTags = tags;
    mListener = listener;
  }

  @Override
  public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
    final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
    final View view = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
    return new ViewHolder(view);
  }

  @Override
  public void onBindViewHolder(final ViewHolder holder, final int position) {
    holder.textView.setText(mTags.get(position));
    // The listener is set again on every bind, and the click reads the row text at tap time, so a
    // reused holder reports the tag it currently shows.
    holder.setListener(mListener);
  }

  @Override
  public int getItemCount() {
    return mTags.size();
  }

  static class ViewHolder extends RecyclerView.ViewHolder {
    protected TextView textView;

    public ViewHolder(View view) {
      super(view);
      this.textView = view.findViewById(android.R.id.text1);
    }

    public void setListener(final OnTagSelectedListener listener) {
      itemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
          // Taps on an empty row, or with no listener set, are ignored.
          if (TextUtils.isEmpty(textView.getText())) {
            return;
          }
          if (listener != null) {
            listener.onTagSelected(textView.getText().toString());
          }
        }
      });
    }
  }

  public interface OnTagSelectedListener {
    void onTagSelected(String tag);
  }
}
