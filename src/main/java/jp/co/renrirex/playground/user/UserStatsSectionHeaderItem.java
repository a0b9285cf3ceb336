/*
 * Renders a section header with a title and an optional subtitle, which the stats screen uses as a
 * year header whose subtitle holds the year's total. Title and subtitle can be changed after
 * construction, and a change shows up the next time the item is bound.
 */
package jp.co.renrirex.playground.user;

import android.view.View;

import com.xwray.groupie.databinding.BindableItem;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.databinding.ItemUserStatsSectionHeaderBinding;

public class UserStatsSectionHeaderItem extends BindableItem<ItemUserStatsSectionHeaderBinding> {

    private String title;
    private String subtitle;

    private final View.OnClickListener onIconClickListener;

    /** Creates a header without a subtitle. */
    public UserStatsSectionHeaderItem(String title) {
        this(title, null);
    }

    /** Creates a header with a subtitle. */
    public UserStatsSectionHeaderItem(String title, String subtitle) {
        this(title, subtitle, null);
    }

    public UserStatsSectionHeaderItem(String title, String subtitle, View.OnClickListener onIconClickListener) {
        this.title = title;
        this.subtitle = subtitle;
        this.onIconClickListener = onIconClickListener;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * The activity calls this after summing a year's rows; the new text appears only on the next
     * bind.
     */
    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    @Override
    public void bind(ItemUserStatsSectionHeaderBinding viewBinding, int position) {
        viewBinding.title.setText(title);
        // When subtitle is null, the old text stays in the view but the view is hidden with GONE,
        // so a recycled header never shows a stale subtitle.
        if (subtitle != null) {
            viewBinding.subtitle.setText(subtitle);
        }
        viewBinding.subtitle.setVisibility(subtitle != null ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getLayout() {
        return R.layout.item_user_stats_section_header;
    }
}
