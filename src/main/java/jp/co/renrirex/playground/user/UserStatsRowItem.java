/*
 * Renders a list row with two texts, which the stats screen uses for a month label on the left and
 * its formatted value on the right. The texts are fixed at construction and written into the
 * item_user_stats_row views each time the row is bound; the one-argument constructor leaves the
 * right text null.
 */
package jp.co.renrirex.playground.user;

import com.xwray.groupie.databinding.BindableItem;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.databinding.ItemUserStatsRowBinding;

public class UserStatsRowItem extends BindableItem<ItemUserStatsRowBinding> {

    private CharSequence leftText;
    private CharSequence rightText;

    public UserStatsRowItem(CharSequence left) {
        this(left, null);
    }

    public UserStatsRowItem(CharSequence left, CharSequence right) {
        this.leftText = left;
        this.rightText = right;
    }

    @Override
    public void bind(ItemUserStatsRowBinding viewBinding, int position) {
        viewBinding.leftText.setText(leftText);
        viewBinding.rightText.setText(rightText);
    }

    public final CharSequence getLeftText() {
        return leftText;
    }

    public final CharSequence getRightText() {
        return rightText;
    }

    @Override
    public int getLayout() {
        return R.layout.item_user_stats_row;
    }
}
