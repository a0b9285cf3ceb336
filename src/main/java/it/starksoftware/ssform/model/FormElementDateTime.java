/*
 * Mutable model for a date/time field, holding the chosen value, an optional default, min and max
 * bounds, a required flag with message, a listener, visibility and a tag, all set through chained
 * setters. Every Date is stored as the reference passed in, with no copy, so later changes to that
 * Date object show through the getters.
 */
package it.starksoftware.ssform.model;

import it.starksoftware.ssform.interfaces.DateTimeCallBack;

import java.util.Date;

/**
 * A date and/or time chosen through pickers in the Form is represented by an object of this class.
 */
public class FormElementDateTime implements FormObject {

    private String mTitle;
    /**
     * It is 0 until set, which is none of the picker modes listed on setType.
     */
    private int mType;
    private Date mValue;
    /**
     * Kept apart from mValue, so a default date never makes getValue return non-null.
     */
    private Date mDefaultDate;
    /**
     * Neither bound is checked here: nothing ensures mMinDate precedes mMaxDate or that mValue
     * lies between them.
     */
    private Date mMinDate;
    private Date mMaxDate;
    private boolean mRequired = false;
    private String mRequiredResponseMessage;
    /**
     * Null unless setCallback is called.
     */
    private DateTimeCallBack mCallback;
    private boolean visibility = true;
    private int mTag;

    public static FormElementDateTime createInstance() {
        return new FormElementDateTime();
    }

    public FormElementDateTime setTitle(String title) {
        this.mTitle = title;
        return this;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * Picker mode: 6 date, 7 time of day (24-hour, also used for durations), 9 date then time.
     */
    public FormElementDateTime setType(int type) {
        this.mType = type;
        return this;
    }

    public int getType() {
        return mType;
    }

    /**
     * Passing null returns the element to the state with nothing chosen.
     */
    public FormElementDateTime setValue(Date value) {
        this.mValue = value;
        return this;
    }

    /**
     * The chosen date, or null while nothing is chosen.
     */
    public Date getValue() {
        return mValue;
    }

    /**
     * The date the pickers open on while no value is set.
     */
    public FormElementDateTime setDetafultDate(Date defaultDate) {
        this.mDefaultDate = defaultDate;
        return this;
    }

    public Date getDetafultDate() {
        return mDefaultDate;
    }

    public FormElementDateTime setMinDate(Date minDate) {
        this.mMinDate = minDate;
        return this;
    }

    public Date getMinDate() {
        return mMinDate;
    }

    public FormElementDateTime setMaxDate(Date maxDate) {
        this.mMaxDate = maxDate;
        return this;
    }

    public Date getMaxDate() {
        return mMaxDate;
    }

    public FormElementDateTime setRequired(boolean required) {
        this.mRequired = required;
        return this;
    }

    public FormElementDateTime setRequiredResponseMessage(String message) {
        this.mRequiredResponseMessage = message;
        return this;
    }

    public String getRequiredResponseMessage() {
        return mRequiredResponseMessage;
    }

    public FormElementDateTime setCallback(DateTimeCallBack callback) {
        this.mCallback = callback;
        return this;
    }

    public DateTimeCallBack getCallback() {
        return mCallback;
    }

    /**
     * A hidden element is left out of the form (and of validation) on the next refreshView.
     */
    public FormElementDateTime setVisibility(boolean visibility) {
        this.visibility = visibility;
        return this;
    }

    public boolean getVisibility() {
        return visibility;
    }

    public FormElementDateTime setTag(int tag) {
        this.mTag = tag;
        return this;
    }

    public int getTag() {
        return mTag;
    }

    @Override
    public String getElementType() {
        return "DateTime";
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
