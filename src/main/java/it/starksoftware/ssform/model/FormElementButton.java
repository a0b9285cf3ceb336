/*
 * Model for a form button, holding a title, an optional tap listener, a visibility flag and a tag,
 * all set through chained setters. A button holds no value, so it is never required and never a
 * header.
 */
package it.starksoftware.ssform.model;

import it.starksoftware.ssform.interfaces.ButtonCallBack;

/**
 * A full-width button in the Form is represented by an object of this class.
 */
public class FormElementButton implements FormObject {

    private String mTitle;
    /**
     * Null until setButtonCallBack is called.
     */
    private ButtonCallBack mButtonCallBack;
    /**
     * True by default, so a button shows until it is hidden; its getter is getVisibility.
     */
    private boolean visibility = true;
    /**
     * Passed to the listener as the tag argument; it is 0 by default, so untagged buttons share
     * the same tag.
     */
    private int mTag;

    public static FormElementButton createInstance() {
        return new FormElementButton();
    }

    public FormElementButton setTitle(String title) {
        this.mTitle = title;
        return this;
    }

    public String getTitle() {
        return mTitle;
    }

    public FormElementButton setButtonCallBack(ButtonCallBack buttonCallBack) {
        this.mButtonCallBack = buttonCallBack;
        return this;
    }

    public ButtonCallBack getButtonCallBack() {
        return mButtonCallBack;
    }

    /**
     * A hidden button is left out of the form on the next refreshView.
     */
    public FormElementButton setVisibility(boolean visibility) {
        this.visibility = visibility;
        return this;
    }

    public boolean getVisibility() {
        return visibility;
    }

    public FormElementButton setTag(int tag) {
        this.mTag = tag;
        return this;
    }

    public int getTag() {
        return mTag;
    }

    @Override
    public String getElementType() {
        return "Button";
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
