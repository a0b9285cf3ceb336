/*
 * Model for an image field, holding a title, the Bitmap currently shown and a tag, all set through
 * chained setters. It has no listener or required flag, so it is never required and never a
 * header.
 */
package it.starksoftware.ssform.model;

import android.graphics.Bitmap;

/**
 * An image in the Form is represented by an object of this class. Tapping it lets the user pick
 * another image, which replaces the value.
 */
public class FormElementImageView implements FormObject {

    private String mTitle;
    /**
     * Holds the Bitmap reference as given, with no copy; it is null until set.
     */
    private Bitmap mValue;
    /**
     * It is 0 by default.
     */
    private int mTag;

    public static FormElementImageView createInstance() {
        return new FormElementImageView();
    }

    /**
     * The parameter shadows the field, hence the this. qualifier; setTag below does the same.
     */
    public FormElementImageView setTitle(String mTitle) {
        this.mTitle = mTitle;
        return this;
    }

    public String getTitle() {
        return mTitle;
    }

    public FormElementImageView setValue(Bitmap value) {
        this.mValue = value;
        return this;
    }

    /**
     * The bitmap shown: the one last set, or the one the user picked since.
     */
    public Bitmap getValue() {
        return mValue;
    }

    public FormElementImageView setTag(int mTag) {
        this.mTag = mTag;
        return this;
    }

    public int getTag() {
        return mTag;
    }

    @Override
    public String getElementType() {
        return "ImageView";
    }

    @Override
    public boolean isHeader() {
        return false;
    }

    @Override
    public boolean isRequired() {
        return false;
    }
}
