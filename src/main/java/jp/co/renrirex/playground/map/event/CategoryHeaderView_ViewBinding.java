/*
 * Finds the five child views of a CategoryHeaderView and stores them in its fields, then nulls
 * them on unbind. Each lookup is by resource id within the source view and fails if an id is
 * missing or the view has another type. A second unbind throws because the target reference is
 * cleared first.
 */
package jp.co.renrirex.playground.map.event;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.util.TagContainer;

public class CategoryHeaderView_ViewBinding implements Unbinder {
  private CategoryHeaderView target;

  @UiThread
  public CategoryHeaderView_ViewBinding(CategoryHeaderView target) {
    // The header is its own root, so the one-argument form searches the view itself for its
    // children.
    this(target, target);
  }

  @UiThread
  public CategoryHeaderView_ViewBinding(CategoryHeaderView target, View source) {
    this.target = target;

    target.mTranslateButton = Utils.findRequiredViewAsType(source, R.id.translate_button, "field 'mTranslateButton'", ImageButton.class);
    target.mTitleText = Utils.findRequiredViewAsType(source, R.id.title_text, "field 'mTitleText'", TextView.class);
    target.mAboutText = Utils.findRequiredViewAsType(source, R.id.about_text, "field 'mAboutText'", TextView.class);
    target.mDescText = Utils.findRequiredViewAsType(source, R.id.desc_text, "field 'mDescText'", TextView.class);
    target.mTagContainer = Utils.findRequiredViewAsType(source, R.id.tagcontainerLayout, "field 'mTagContainer'", TagContainer.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CategoryHeaderView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTranslateButton = null;
    target.mTitleText = null;
    target.mAboutText = null;
    target.mDescText = null;
    target.mTagContainer = null;
  }
}
