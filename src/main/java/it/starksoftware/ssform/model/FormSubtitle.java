/*
 * Subtitle form entry holding a title string, a visibility flag that defaults to true and an
 * integer tag; its setters return this, so calls can chain after createInstance.
 */
package it.starksoftware.ssform.model;

/**
 * A Subtitle in the Form is represented by an object of this class.
 */
public class FormSubtitle implements FormObject {

    private final boolean required = false;
    private String mTitle;
    private boolean visibility = true;
    private int mTag;

    public FormSubtitle setTag(int tag) {
        mTag = tag;
        return this;
    }

    public int getTag() {
        return this.mTag;
    }

    public static FormSubtitle createInstance() {
        return new FormSubtitle();
    }

    public FormSubtitle setTitle(String title) {
        this.mTitle = title;
        return this;
    }

    public FormSubtitle setCustomVisibility(boolean visibility) {
        this.visibility = visibility;
        return this;
    }

    public boolean getCustomVisibility() {
        return this.visibility;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getElementType() {
        return "Subtitle";
    }

    /**
     * Returns the raw title, so it yields null until setTitle has been called.
     */
    @Override
    public String toString() {
        return mTitle;
    }

    @Override
    public boolean isHeader() {
        return true;
    }

    /**
     * Answers false from a constant rather than from the required field, so a subtitle is never
     * mandatory.
     */
    @Override
    public boolean isRequired() {
        return false;
    }
}
