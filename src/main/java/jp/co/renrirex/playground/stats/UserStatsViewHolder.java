/*
 * Binds one row of a ranked user list from a Firestore document: it shows the rank, the user's
 * name and image, and a value string, and passes row clicks to a listener. Subclasses supply
 * rankValue, which compares a row with the one above to spot ties, and valueText, which builds the
 * shown value from mSnapshot. The constructor fills the view fields through ButterKnife. bind then
 * sets mActivity and mSnapshot before anything reads them.
 */
package jp.co.renrirex.playground.stats;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.firebase.firestore.DocumentSnapshot;

import java.util.List;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.util.FirebaseStorageUtils;
import jp.co.renrirex.playground.util.UiUtils;

public abstract class UserStatsViewHolder extends RecyclerView.ViewHolder
{
    protected Activity mActivity;
    protected DocumentSnapshot mSnapshot;

    /**
     * Filled by ButterKnife in the constructor, so every id here must exist in the inflated row
     * layout.
     */
    @BindView(R.id.rank_text) TextView mRankTextView;
    @BindView(R.id.user_image_view) ImageView mUserImageView;
    @BindView(R.id.name_text) TextView mNameTextView;
    @BindView(R.id.value_text) TextView mValueTextView;

    public UserStatsViewHolder(@NonNull View itemView)
    {
        super(itemView);
        ButterKnife.bind(this, itemView);
    }

    public void bind(Activity activity, int position, List<DocumentSnapshot> itemList,
            BasePlayStatsAdapter.OnSelectedListener onSelectedListener)
    {
        mActivity = activity;
        // Set before valueText() runs, because subclasses build their text from this field. The
        // click handler also reads it at click time, so a reused holder reports its latest
        // document.
        mSnapshot = itemList.get(position);

        // Ranks are 1-based: position 0 shows "1".
        String rank = "" + (position + 1);
        if (position > 0) {
            // 同順位はランクを表示しない
            DocumentSnapshot prevItem = itemList.get(position - 1);
            double rankValue = rankValue(mSnapshot);
            double prevRankValue = rankValue(prevItem);
            // A tie is an exact double match with the row above. Values 10, 10, 7 at positions 0,
            // 1, 2 show "1", blank and "3", since a visible rank is always position + 1. The check
            // only works if the list is sorted by the same value.
            if (rankValue == prevRankValue) {
                rank = null;
            }
        }
        // A null rank clears the text, so tied rows show no number.
        setRankText(rank);

        String userId = mSnapshot.getString("userId");
        UiUtils.setUserInfo(activity, userId, mNameTextView, null, mUserImageView, null);
        setValueText(valueText());

        // A new listener replaces the old one on each bind. When onSelectedListener is null,
        // clicks do nothing.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                if (onSelectedListener != null) {
                    onSelectedListener.onSelected(mSnapshot);
                }
            }
        });
    }

    private void setUserImage(String url)
    {
        // Returns early while the activity is finishing, so no image load starts for a screen that
        // is closing.
        if (mActivity.isFinishing()) {
            return;
        }

        FirebaseStorageUtils.loadImageCircleCrop(
                mActivity, url, mUserImageView, R.drawable.profile_default);
    }

    /**
     * 順位値設定
     *
     * @param rank 順位値. nullを設定すると非表示.
     */
    protected void setRankText(String rank)
    {
        mRankTextView.setText(rank);
    }

    /**
     * 表示名称設定
     *
     * @param name 表示名称.
     */
    protected void setNameText(String name)
    {
        mNameTextView.setText(name);
    }

    /**
     * 順位値のテキスト設定.
     *
     * @param value テキスト.
     */
    protected void setValueText(String value)
    {
        mValueTextView.setText(value);
    }

    /**
     * 順位値用値取得
     *
     * @param item ドキュメントデータ.
     */
    protected abstract double rankValue(DocumentSnapshot item);

    /**
     * 順位値テキスト取得
     *
     * 作成済みの mSnapshot から自由にテキストを作成.
     */
    protected abstract String valueText();
}
