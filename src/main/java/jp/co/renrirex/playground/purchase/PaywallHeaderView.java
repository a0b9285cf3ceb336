/*
 * A RelativeLayout that inflates its own header layout into itself and exposes setters for the
 * title and description text. Every constructor runs init, which inflates before binding so the
 * bound ids exist when ButterKnife looks them up.
 */
package jp.co.renrirex.playground.purchase;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;

import jp.co.renrirex.playground.R;

public class PaywallHeaderView extends RelativeLayout {

    @BindView(R.id.title_text)
    TextView mTitleText;

    @BindView(R.id.desc_text)
    TextView mDescText;

    public PaywallHeaderView(Context context) {
        super(context);
        init(context);
    }

    public PaywallHeaderView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PaywallHeaderView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public void init(Context context) {
        // Inflating with this as the root attaches the layout's views as children of the header
        // itself, which is where bind then searches.
        inflate(context, R.layout.view_paywall_header, this);
        ButterKnife.bind(this);
    }

    /**
     * Both setters rely on init having bound the fields; all constructors guarantee that.
     */
    public void setTitle(String title) {
        mTitleText.setText(title);
    }

    public void setDescription(String description) {
        mDescText.setText(description);
    }
}
