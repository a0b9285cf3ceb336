/*
 * Footer layout for plan selection that shows a single description text.
 */
package jp.co.renrirex.playground.purchase;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import jp.co.renrirex.playground.R;

public class SelectPlanFooterView extends RelativeLayout {

    @BindView(R.id.desc_text)
    TextView mDescText;

    public SelectPlanFooterView(Context context) {
        super(context);
        init(context);
    }

    public SelectPlanFooterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SelectPlanFooterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Every constructor calls this method, which inflates the footer layout into this view as its
     * parent and then binds mDescText.
     */
    public void init(Context context) {
        inflate(context, R.layout.view_select_plan_footer, this);

        ButterKnife.bind(this);
    }

    /**
     * Requires init to have bound mDescText, which every constructor does.
     */
    public void setDescription(String action) {
        mDescText.setText(action);
    }
}
