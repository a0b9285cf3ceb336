/*
 * Header shown above the group list. Every constructor inflates its own layout and binds the
 * fields, and then setGroup fills the images, name, a composed subtitle and the description.
 * setMembership switches between a role label and a join-state button, and GroupFragment supplies
 * the button and comment-icon click listeners and drives the comment badge.
 */
package jp.co.renrirex.playground.map.group;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.util.FirebaseStorageUtils;
import jp.co.renrirex.playground.util.Strings;

public class GroupHeaderView extends RelativeLayout {

    @BindView(R.id.image_view)
    ImageView mImageView;
    @BindView(R.id.icon_view)
    ImageView mIconView;
    @BindView(R.id.role_text)
    TextView mRoleText;
    @BindView(R.id.title_text)
    TextView mTitleText;
    @BindView(R.id.subtitle_text)
    TextView mSubtitleText;
    @BindView(R.id.button)
    Button mButton;
    @BindView(R.id.desc_text)
    TextView mDescText;
    @BindView(R.id.comment_image_view)
    ImageView mCommentImageView;
    @BindView(R.id.badge)
    View mBadgeView;

    public GroupHeaderView(Context context) {
        super(context);
        init(context);
    }

    public GroupHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public GroupHeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * All three constructors call this, so the layout's views exist and the bound fields are set
     * before any setter runs; the layout is attached to this view itself.
     */
    public void init(Context context) {
        inflate(context, R.layout.view_group_header, this);
        ButterKnife.bind(this);
    }

    /**
     * The subtitle joins its parts with bullets: public or private label, an optional plan label,
     * area text and member count. For example, an approval-only group with no plan flags and 8
     * members reads as the private label, a bullet, the area, a bullet and the formatted count for
     * 8.
     */
    public void setGroup(Group group) {
        setImage(group.getImageUrl());
        setIcon(group.getIconUrl());
        setTitle(group.getName());
        StringBuilder builder = new StringBuilder();
        if (group.isApprovalOnly()) {
            // private
            builder.append(getContext().getString(R.string.group_private));
        } else {
            // public
            builder.append(getContext().getString(R.string.group_public));
        }
        if (group.isUnlimitedUsers() || group.isPaidFeatureUnlocked()) {
            builder.append(" • ");
            builder.append(getContext().getString(R.string.club_plan));
            // When exactly one plan flag is set, a superscript mark follows the plan label, with
            // one mark for paid features only and another for unlimited users only; with both
            // flags set the label stands alone.
            if (group.isPaidFeatureUnlocked() && !group.isUnlimitedUsers()) {
                builder.append("ᶠ");
            } else if (group.isUnlimitedUsers() && !group.isPaidFeatureUnlocked()) {
                builder.append("ⁿ");
            }
        }
        builder.append(" • ");
        // Area text is built from the group's country, with null as the second argument.
        builder.append(Strings.getAreaDisplayText(group.getCountry(), null));
        builder.append(" • ");
        builder.append(String.format(getContext().getString(R.string.member_count_format),
                group.getMemberCount()));
        String subtitle = builder.toString();
        setSubtitle(subtitle);
        setAbout(group.getAbout());
    }

    /**
     * Exactly one of the role label and the button is visible after each call. A null membership
     * and any status other than active, pending or rejected show the join button, active shows the
     * role name, and pending or rejected show a grey status button.
     */
    public void setMembership(Membership membership) {
        Context context = getContext();

        if (membership == null) {
            // ボタン表示、Join Group
            mButton.setVisibility(VISIBLE);
            mButton.setText(context.getString(R.string.join_group));
            mButton.setBackgroundColor(getResources().getColor(R.color.flat_color_belize_hole));
            // ロール非表示
            mRoleText.setVisibility(GONE);
        } else {
            if ("active".equals(membership.getStatus())) {
                // ボタン非表示
                mButton.setVisibility(GONE);
                // ロール表示
                mRoleText.setVisibility(VISIBLE);
                mRoleText.setText(membership.getRoleName(context));
                // Role background colour: one colour for owner, another for manager, and a third
                // for every other role.
                if ("owner".equals(membership.getRole())) {
                    mRoleText.setBackgroundColor(getResources().getColor(R.color.flat_color_pomegranate));
                } else if ("manager".equals(membership.getRole())) {
                    mRoleText.setBackgroundColor(getResources().getColor(R.color.flat_color_pumpkin));
                } else {
                    mRoleText.setBackgroundColor(getResources().getColor(R.color.flat_color_wet_asphalt));
                }
            } else if ("pending".equals(membership.getStatus())) {
                // ボタン表示、Waiting Approval
                mButton.setVisibility(VISIBLE);
                mButton.setText(context.getString(R.string.waiting_approval));
                mButton.setBackgroundColor(getResources().getColor(R.color.flat_color_asbestos));
                // ロール非表示
                mRoleText.setVisibility(GONE);
            } else if ("rejected".equals(membership.getStatus())) {
                // ボタン表示、Your Request Was Not Approved
                mButton.setVisibility(VISIBLE);
                mButton.setText(context.getString(R.string.your_request_was_not_approved));
                mButton.setBackgroundColor(getResources().getColor(R.color.flat_color_asbestos));
                // ロール非表示
                mRoleText.setVisibility(GONE);
            } else {
                // ボタン表示、Join Group
                mButton.setVisibility(VISIBLE);
                mButton.setText(context.getString(R.string.join_group));
                mButton.setBackgroundColor(getResources().getColor(R.color.flat_color_belize_hole));
                // ロール非表示
                mRoleText.setVisibility(GONE);
            }
        }
    }

    public void setButtonClickListener(OnClickListener listener) {
        mButton.setOnClickListener(listener);
    }

    /**
     * The URL and the default group drawable are passed to loadImageCenterCrop; the icon below
     * uses a separate default.
     */
    private void setImage(String imageUrl) {
        FirebaseStorageUtils.loadImageCenterCrop(getContext(), imageUrl, mImageView,
                R.drawable.group_default);
    }

    private void setIcon(String iconUrl) {
        FirebaseStorageUtils.loadImageCenterCrop(getContext(), iconUrl, mIconView,
                R.drawable.group_icon_default);
    }

    private void setTitle(String title) {
        mTitleText.setText(title);
    }

    private void setSubtitle(String subtitle) {
        mSubtitleText.setText(subtitle);
    }

    private void setAbout(String about) {
        mDescText.setText(about);
    }

    public void setCommentClickListener(OnClickListener listener) {
        mCommentImageView.setOnClickListener(listener);
    }

    /**
     * true shows the unread badge, and false hides it with GONE so it takes no layout space.
     */
    public void setBadgeVisibible(boolean visibility) {
        mBadgeView.setVisibility(visibility ? VISIBLE : GONE);
    }
}
