/*
 * Empty-space form entry that carries only a visibility flag and an integer tag, both set through
 * chainable setters returning this, and reports fixed type, header and required answers.
 */
package it.starksoftware.ssform.model;

/**
 * An EmptySpace in the Form is represented by an object of this class.
 */

public class FormSpacer implements FormObject {

    private final boolean required = false;
    private boolean visibility = true;
    private int mTag;

    public static FormSpacer createInstance() {
        return new FormSpacer();
    }

    public FormSpacer setVisibility(boolean visibility) {
        this.visibility = visibility;
        return this;
    }

    public boolean getVisibility() {
        return this.visibility;
    }

    public int getTag() {
        return this.mTag;
    }

    public FormSpacer setTag(int tag) {
        mTag = tag;
        return this;
    }

    @Override
    public String getElementType() {
        return "Spacer";
    }

    @Override
    public boolean isHeader() {
        // Always reports as a header, so any code branching on isHeader handles spacers the same
        // way as subtitles.
        return true;
    }

    @Override
    public boolean isRequired() {
        return false;
    }
}
