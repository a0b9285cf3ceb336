/*
 * Lists a ticket's passcodes from a Firestore document snapshot, one row for each key of its
 * codeLimits map, followed by a final row for creating a new code. Each bind re-reads codeLimits
 * and codeUsages, sorts the codes, and maps the position either to a code with its limit and usage
 * or to the creation row. Tapping a row reports its code to the listener, or null for the creation
 * row. setTicket swaps in a fresh snapshot and redraws every row.
 */
package jp.co.renrirex.playground.map.editor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.firebase.firestore.DocumentSnapshot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import jp.co.renrirex.playground.R;

/**
 * 管理画面用のパスコード一覧のList Adapter。
 * 既存のパスコードの後ろに「新しく作成」の行が1つ付く。
 */
public class AdminPasscodeAdapter extends RecyclerView.Adapter<AdminPasscodeAdapter.ViewHolder> {
    /**
     * This must be non-null, because the item count and binding read it directly.
     */
    private DocumentSnapshot mTicketSnap;

    private OnSelectedListener mListener;

    public interface OnSelectedListener {
        void onSelected(String code);
    }

    public AdminPasscodeAdapter(DocumentSnapshot ticket, OnSelectedListener listener) {
        super();
        mTicketSnap = ticket;
        mListener = listener;
    }

    public void setTicket(DocumentSnapshot ticket) {
        mTicketSnap = ticket;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new ViewHolder(inflater.inflate(android.R.layout.simple_list_item_2, parent, false));
    }

    @Override
    public int getItemCount() {
        // The count is always one more than the number of codes, for the creation row; a ticket
        // without codeLimits shows only that row.
        Map<String, Long> limits = (Map) mTicketSnap.get("codeLimits");
        if (limits == null) {
            return 1;
        } else {
            return limits.size() + 1;
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Map<String, Long> limits = (Map) mTicketSnap.get("codeLimits");
        Map<String, Long> usages = (Map) mTicketSnap.get("codeUsages");

        // Sorting gives each code a fixed position regardless of map order. With limits {B: 5, A:
        // 3} and usages {A: 1}, row 0 is A (limit 3, used 1), row 1 is B (limit 5, used 0) and row
        // 2 creates a new code.
        List<String> codeList = limits != null ? new ArrayList<>(limits.keySet()) : new ArrayList<>();
        Collections.sort(codeList);

        if (position < codeList.size()) {
            String code = codeList.get(position);
            Long limit = limits.get(code);
            // A code missing from either map is shown with 0 for that count, and Long values are
            // narrowed with intValue.
            Long usage = usages != null ? usages.get(code) : null;
            holder.bind(code, limit != null ? limit.intValue() : 0, usage != null ? usage.intValue() : 0, mListener);
        } else {
            holder.bind(null, 0, 0, mListener);
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(android.R.id.text1) TextView mTitleView;
        @BindView(android.R.id.text2) TextView mSubtitleView;

        public ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        /**
         * The format receives the limit first and the usage second; the creation row clears the
         * subtitle.
         */
        public void bind(String passcode, int limit, int usage, final OnSelectedListener listener) {
            Context context = itemView.getContext();
            if (passcode != null) {
                setTitle(passcode);
                setSubtitle(String.format(context.getString(R.string.passcode_count_format), limit, usage));
            } else {
                setTitle(context.getString(R.string.create_new_passcode));
                setSubtitle(null);
            }
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onSelected(passcode);
                    }
                }
            });
        }

        private void setTitle(String title) {
            mTitleView.setText(title);
        }

        private void setSubtitle(String subtitle) {
            mSubtitleView.setText(subtitle);
        }
    }
}
