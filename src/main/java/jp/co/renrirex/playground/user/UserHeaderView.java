/*
 * A compound header view for the profile screen, showing a round user image above a title. Each
 * constructor inflates the header layout into this view and binds its two child views. Callers
 * then set the image and title through the two setters.
 */
package jp.co.renrirex.playground.user;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.util.FirebaseStorageUtils;

public class UserHeaderView extends RelativeLayout {

    @BindView(R.id.user_image_view)
    ImageView mUserImageView;

    @BindView(R.id.title_text)
    TextView mTitleText;

    public UserHeaderView(Context context) {
        super(context);
        init(context);
    }

    public UserHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public UserHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Inflating into this and then binding must happen in this order, because the bound ids only
     * exist after inflation.
     */
    public void init(Context context) {
        inflate(context, R.layout.view_user_header, this);

        ButterKnife.bind(this);
    }

    public void setUserImage(String imageFileUrl) {
        // Loads the image cropped to a circle, with profile_default as the placeholder drawable.
        FirebaseStorageUtils.loadImageCircleCrop(getContext(), imageFileUrl, mUserImageView, R.drawable.profile_default);
    }

    public void setTitle(String title) {
        mTitleText.setText(title);
    }
}
