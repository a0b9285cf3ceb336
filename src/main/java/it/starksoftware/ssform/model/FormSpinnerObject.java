/*
 * Immutable key/value pair for one spinner entry. Both fields are final and set only in the
 * constructor, and either may be null. It does not override equals, so two entries with the same
 * key stay distinct objects, which is why FormElementSpinner matches entries by key.
 */
package it.starksoftware.ssform.model;

/**
 * One entry of a spinner: a key kept by the program and a value shown to the user.
 */
public class FormSpinnerObject {

    private final String mKey;
    private final String mValue;

    public FormSpinnerObject(String key, String value) {
        this.mKey = key;
        this.mValue = value;
    }

    public String getKey() {
        return mKey;
    }

    public String getValue() {
        return mValue;
    }

    /**
     * The spinner adapter shows this text, so it is the value, or "" when the value is null.
     */
    @Override
    public String toString() {
        return mValue == null ? "" : mValue;
    }
}
