/*
 * Binds one ranked event row: the rank number, event name, area text and a value. Subclasses
 * choose the number used for ranking and the text shown for the value. bind needs the whole list,
 * because it compares the row with the one before it to blank the rank on ties. A tap on the row
 * passes the row's document to the listener.
 */
package jp.co.renrirex.playground.stats;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.firebase.firestore.DocumentSnapshot;

import java.util.List;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.util.Strings;

public abstract class EventStatsViewHolder extends RecyclerView.ViewHolder {
    @BindView(R.id.rank_text) TextView mRankTextView;
    @BindView(R.id.name_text) TextView mNameTextView;
    @BindView(R.id.detail_text) TextView mDetailTextView;
    @BindView(R.id.value_text) TextView mValueTextView;

    protected Activity mActivity;
    /**
     * Holds the document most recently bound; the click listener reads it at tap time, so a
     * recycled holder reports its current row.
     */
    protected DocumentSnapshot mSnapshot;

    public EventStatsViewHolder(View view) {
        super(view);
        ButterKnife.bind(this, view);
    }

    public void bind(Activity activity, int idx, List<DocumentSnapshot> dataset, BasePlayStatsAdapter.OnSelectedListener listener) {
        mActivity = activity;
        mSnapshot = dataset.get(idx);

        // The rank is position + 1, and a row tied with the one above it shows no rank; for
        // example, values 120, 120 and 90 show "1", blank and "3".
        String rankText = (idx + 1) + "";
        if (idx > 0) {
            double previousRankValue = rankValue(dataset.get(idx-1));
            double currentRankValue = rankValue(mSnapshot);
            // Uses exact double equality; missing values read as 0, so such rows tie with each
            // other.
            if (currentRankValue == previousRankValue) {
                rankText = null;
            }
        }
        setRankText(rankText);

        setNameText(mSnapshot.getString("eventName"));

        // The area text is built by Strings.getAreaDisplayText from the country and subdivision
        // fields.
        setDetailText(Strings.getAreaDisplayText(mSnapshot.getString("country"), mSnapshot.getString("subdivision")));

        setValueText(valueText());

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a null listener, tapping the row does nothing.
                if (listener != null)  {
                    listener.onSelected(mSnapshot);
                }
            }
        });
    }

    protected void setRankText(String text) {
        mRankTextView.setText(text);
    }

    protected void setNameText(String text) {
        mNameTextView.setText(text);
    }

    protected void setDetailText(String text) {
        mDetailTextView.setText(text);
    }

    protected void setValueText(String text) {
        mValueTextView.setText(text);
    }

    protected abstract double rankValue(DocumentSnapshot document);
    protected abstract String valueText();

}
