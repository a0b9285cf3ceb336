/*
 * Shows a category's title, about text, description and tags, with a button that switches between
 * the original and localized text. init inflates the layout into this view and binds the widgets.
 * setCategory must run before showTranslated, which otherwise does nothing, because it stores the
 * category that the toggle reads from. The translate button's click handling is supplied by the
 * caller through setOnTranslateButtonClickListener.
 */
package jp.co.renrirex.playground.map.event;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.List;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.map.model.Category;
import jp.co.renrirex.playground.util.CommonUtils;
import jp.co.renrirex.playground.util.Strings;
import jp.co.renrirex.playground.util.TagContainer;

public class CategoryHeaderView extends RelativeLayout {

    @BindView(R.id.title_text) TextView mTitleText;
    @BindView(R.id.about_text) TextView mAboutText;
    @BindView(R.id.desc_text) TextView mDescText;
    @BindView(R.id.tagcontainerLayout) TagContainer mTagContainer;
    @BindView(R.id.translate_button) ImageButton mTranslateButton;

    private Category mCategory;

    public CategoryHeaderView(Context context) {
        super(context);
        init(context);
    }

    public CategoryHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CategoryHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Every constructor calls this, so each way of creating the view ends with bound widgets and
     * the translate button hidden until setCategory decides otherwise.
     */
    public void init(Context context) {
        inflate(context, R.layout.view_category_header, this);
        ButterKnife.bind(this);
        mTagContainer.setIsTagViewClickable(false);
        mTranslateButton.setVisibility(View.GONE);
    }

    public void setOnTranslateButtonClickListener(OnClickListener listener) {
        mTranslateButton.setOnClickListener(listener);
    }

    public void setCategory(Category category) {
        mCategory = category;
        setTitle(mCategory.getName());
        setAbout(mCategory.getAbout());
        setDescription(Strings.formatLineBreak(mCategory.getDescription()));

        // The button appears only when the category's content language differs from the code
        // returned by CommonUtils.getLanguageCode.
        if (!CommonUtils.getLanguageCode().equals(category.getContentLanguage())) {
            mTranslateButton.setVisibility(View.VISIBLE);
        } else {
            mTranslateButton.setVisibility(View.GONE);
        }
    }

    public void setTitle(String title) {
        mTitleText.setText(title);
    }

    /**
     * Empty or null text hides the view instead of leaving a blank line; the previous text stays
     * set but is not shown.
     */
    public void setAbout(String about) {
        if (TextUtils.isEmpty(about)) {
            mAboutText.setVisibility(View.GONE);
        } else {
            mAboutText.setVisibility(View.VISIBLE);
            mAboutText.setText(about);
        }

    }

    public void setDescription(String desc) {
        if (TextUtils.isEmpty(desc)) {
            mDescText.setVisibility(View.GONE);
        } else {
            mDescText.setVisibility(View.VISIBLE);
            mDescText.setText(desc);
        }
    }

    /**
     * Tags here are never clickable. Old tags are cleared first; a null or empty list then hides
     * the container, and otherwise colors is passed through with the tags.
     */
    public void setTags(List<String> tags, List<int[]> colors) {
        mTagContainer.setIsTagViewClickable(false);
        mTagContainer.removeAllTags();

        if (tags == null || tags.isEmpty()) {
            mTagContainer.setVisibility(View.GONE);
        } else {
            mTagContainer.setTags(tags, colors);
            mTagContainer.setVisibility(View.VISIBLE);
        }
    }

    public void showTranslated(boolean translated) {
        if (mCategory == null) {
            return;
        }
        // The icon switches between its filled and unfilled forms to mark the active mode.
        // Localized text is read without a callback, so a null localized name leaves the title
        // empty and a null about hides that line.
        if (translated) {
            setTitle(mCategory.getLocalizedTextForField("name"));
            setAbout(mCategory.getLocalizedTextForField("about"));
            setDescription(Strings.formatLineBreak(mCategory.getLocalizedTextForField("description")));

            mTranslateButton.setImageResource(R.drawable.bubble_character);
        } else {
            setTitle(mCategory.getName());
            setAbout(mCategory.getAbout());
            setDescription(Strings.formatLineBreak(mCategory.getDescription()));

            mTranslateButton.setImageResource(R.drawable.bubble_character_fill);
        }
    }
}
