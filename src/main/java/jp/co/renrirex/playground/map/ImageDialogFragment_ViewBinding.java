/*
 * Butter Knife view binding for ImageDialogFragment: the constructor finds the required ImageView
 * with id image_view in the given view and stores it in mImageView, and unbind clears that field
 * and throws if called twice.
 */
package jp.co.renrirex.playground.map;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import jp.co.renrirex.playground.R;

public class ImageDialogFragment_ViewBinding implements Unbinder {
    private ImageDialogFragment target;

    public ImageDialogFragment_ViewBinding(ImageDialogFragment target, View source) {
        this.target = target;

        target.mImageView = Utils.findRequiredViewAsType(source, R.id.image_view, "field 'mImageView'", ImageView.class);
    }

    @Override
    public void unbind() {
        ImageDialogFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mImageView = null;
    }
}
