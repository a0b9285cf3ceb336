/*
 * A TagContainerLayout whose onTouchEvent always returns false, so the container itself never
 * consumes a touch; the two shorter constructors chain to the three-argument one with null
 * attributes and style 0.
 */
package jp.co.renrirex.playground.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import co.lujun.androidtagview.TagContainerLayout;

public class TagContainer extends TagContainerLayout {

    public TagContainer(Context context) {
        this(context, null);
    }

    public TagContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TagContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return false;
    }
}
