package jp.co.renrirex.playground.purchase;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;

import jp.co.renrirex.playground.R;

/**
 * Paywall list footer: a restore-purchases button above a billing note. Every constructor inflates
 * the layout and binds the fields.
 */
public class PaywallFooterView extends RelativeLayout {

    @BindView(R.id.button)
    Button mButton;

    @BindView(R.id.desc_text)
    TextView mDescText;

    public PaywallFooterView(Context context) {
        super(context);
        init(context);
    }

    public PaywallFooterView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PaywallFooterView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public void init(Context context) {
        inflate(context, R.layout.view_paywall_footer, this);
        ButterKnife.bind(this);
    }

    public void setDescription(String description) {
        mDescText.setText(description);
    }

    public void setOnButtonClickListener(View.OnClickListener listener) {
        mButton.setOnClickListener(listener);
    }
}
