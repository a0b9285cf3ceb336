/*
 * Mutable model for a plain titled text field. Every setter returns this, so an element can be
 * configured in one chained expression after createInstance. It holds the text value, the input
 * type code, an enabled flag, and a required flag with its message. isRequired exposes the flag
 * through the FormObject interface.
 */
package it.starksoftware.ssform.model;

/**
 * A titled text field in the Form is represented by an object of this class. It can be made
 * read-only with setEnabled(false) to show a fixed value.
 */
public class FormElement implements FormObject {

    private String mTitle;
    /**
     * One of the codes listed on setType; it is 0 until set, which matches none of them.
     */
    private int mType;
    private String mValue;
    /**
     * Starts as true, so a field stays editable unless setEnabled(false) is called.
     */
    private boolean mEnabled = true;
    private boolean mRequired = false;
    /**
     * Stays null unless set, even when the field is marked required.
     */
    private String mRequiredResponseMessage;
    /**
     * Defaults to 0, so untagged elements cannot be told apart by their tag.
     */
    private int mTag;

    public static FormElement createInstance() {
        return new FormElement();
    }

    public FormElement setTitle(String title) {
        this.mTitle = title;
        return this;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * Input type code: 1 text, 2 multi-line text, 11 number, 12 signed number.
     */
    public FormElement setType(int type) {
        this.mType = type;
        return this;
    }

    public int getType() {
        return mType;
    }

    public FormElement setValue(String value) {
        this.mValue = value;
        return this;
    }

    /**
     * The text as last typed or set; null until something is set.
     */
    public String getValue() {
        return mValue;
    }

    public FormElement setEnabled(boolean enabled) {
        this.mEnabled = enabled;
        return this;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public FormElement setRequired(boolean required) {
        this.mRequired = required;
        return this;
    }

    public FormElement setRequiredResponseMessage(String message) {
        this.mRequiredResponseMessage = message;
        return this;
    }

    public String getRequiredResponseMessage() {
        return mRequiredResponseMessage;
    }

    public FormElement setTag(int tag) {
        this.mTag = tag;
        return this;
    }

    public int getTag() {
        return mTag;
    }

    @Override
    public String getElementType() {
        return "Element";
    }

    @Override
    public boolean isHeader() {
        return false;
    }

    @Override
    public boolean isRequired() {
        // Returns the flag from setRequired, which is false until that setter is called.
        return mRequired;
    }
}
