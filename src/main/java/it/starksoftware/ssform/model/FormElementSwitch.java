/*
 * Model for an on/off switch, holding a title, the current state, an enabled flag, a flip listener
 * and a tag, all set through chained setters. The state is a primitive boolean, so it is never
 * null and starts off. There is no required flag, so isRequired is always false.
 */
package it.starksoftware.ssform.model;

import it.starksoftware.ssform.interfaces.SwitchCallBack;

/**
 * An on/off switch with a title in the Form is represented by an object of this class.
 */
public class FormElementSwitch implements FormObject {

    private String mTitle;
    private boolean mValue = false;
    /**
     * Editable by default.
     */
    private boolean mEnabled = true;
    /**
     * Null unless set; its accessors are named setCallBack and getCallBack, with a capital B.
     */
    private SwitchCallBack mCallBack;
    /**
     * It is 0 by default.
     */
    private int mTag;

    public static FormElementSwitch createInstance() {
        return new FormElementSwitch();
    }

    public FormElementSwitch setTitle(String title) {
        this.mTitle = title;
        return this;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * Null (e.g. a missing boolean field) is stored as off.
     */
    public FormElementSwitch setValue(Boolean value) {
        // The null check comes first, so unboxing never meets null. Example: setValue(null) and
        // setValue(false) both store false, and only a true Boolean stores true.
        this.mValue = value != null && value;
        return this;
    }

    public boolean getValue() {
        return mValue;
    }

    /**
     * A disabled switch shows its value but cannot be flipped by the user.
     */
    public FormElementSwitch setEnabled(boolean enabled) {
        this.mEnabled = enabled;
        return this;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public FormElementSwitch setCallBack(SwitchCallBack callBack) {
        this.mCallBack = callBack;
        return this;
    }

    public SwitchCallBack getCallBack() {
        return mCallBack;
    }

    public FormElementSwitch setTag(int tag) {
        this.mTag = tag;
        return this;
    }

    public int getTag() {
        return mTag;
    }

    @Override
    public String getElementType() {
        return "Switch";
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
