/*
 * Model with no fields. Only its type string and fixed flags distinguish it, so every instance is
 * interchangeable.
 */
package it.starksoftware.ssform.model;

/**
 * A pair of dates switched together, as reported through DateSwitcherCallBack. No form in this
 * app adds one, so the builder shows it as an empty row.
 */
public class FormElementDateSwitcher implements FormObject {

    @Override
    public String getElementType() {
        return "DateSwitcher";
    }

    @Override
    public boolean isHeader() {
        return false;
    }

    @Override
    public boolean isRequired() {
        // Always false, since the element stores no value to check.
        return false;
    }
}
