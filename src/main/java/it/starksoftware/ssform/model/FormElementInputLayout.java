/*
 * Model for a text input that uses a floating hint in place of a separate title. It holds the
 * hint, the input type code, the current text, a required flag with its message, a change listener
 * and a tag, all set through chained setters. Unlike FormElement, it has no enabled flag.
 */
package it.starksoftware.ssform.model;

import it.starksoftware.ssform.interfaces.EditTextCallBack;

/**
 * A text input with a floating hint in the Form is represented by an object of this class.
 */
public class FormElementInputLayout implements FormObject {

    /**
     * Serves in place of a title; its accessors carry the prefix in their names, as setmHint and
     * getmHint.
     */
    private String mHint;
    /**
     * It is 0 until set, which matches none of the codes listed on setType.
     */
    private int mType;
    private String mValue;
    private boolean mRequired = false;
    /**
     * Stays null unless set, even for a required input.
     */
    private String mRequiredResponseMessage;
    /**
     * Null unless setCallback is called.
     */
    private EditTextCallBack mCallback;
    /**
     * It is 0 by default, so untagged inputs share the same tag.
     */
    private int mTag;

    public static FormElementInputLayout createInstance() {
        return new FormElementInputLayout();
    }

    public FormElementInputLayout setmHint(String hint) {
        this.mHint = hint;
        return this;
    }

    public String getmHint() {
        return mHint;
    }

    /**
     * Input type code: 1 text, 2 multi-line text, 11 number, 12 signed number.
     */
    public FormElementInputLayout setType(int type) {
        this.mType = type;
        return this;
    }

    public int getType() {
        return mType;
    }

    public FormElementInputLayout setValue(String value) {
        this.mValue = value;
        return this;
    }

    /**
     * The text as last typed or set; null until something is set.
     */
    public String getValue() {
        return mValue;
    }

    public FormElementInputLayout setRequired(boolean required) {
        this.mRequired = required;
        return this;
    }

    public FormElementInputLayout setRequiredResponseMessage(String message) {
        this.mRequiredResponseMessage = message;
        return this;
    }

    public String getRequiredResponseMessage() {
        return mRequiredResponseMessage;
    }

    /**
     * Told after every change the user types, once the new text is stored in this element.
     */
    public FormElementInputLayout setCallback(EditTextCallBack callback) {
        this.mCallback = callback;
        return this;
    }

    public EditTextCallBack getCallback() {
        return mCallback;
    }

    public FormElementInputLayout setTag(int tag) {
        this.mTag = tag;
        return this;
    }

    public int getTag() {
        return mTag;
    }

    @Override
    public String getElementType() {
        return "InputLayout";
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
