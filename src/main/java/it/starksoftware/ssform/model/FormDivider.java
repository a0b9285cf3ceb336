/*
 * Model of a divider row. It holds no state, so every instance is alike and only its type string
 * and fixed flags set it apart.
 */
package it.starksoftware.ssform.model;

/**
 * A thin horizontal line in the Form is represented by an object of this class.
 */
public class FormDivider implements FormObject {

    public static FormDivider createInstance() {
        return new FormDivider();
    }

    @Override
    public String getElementType() {
        return "Divider";
    }

    @Override
    public boolean isHeader() {
        // Like FormSpacer, a divider only decorates the form.
        return true;
    }

    @Override
    public boolean isRequired() {
        // Always false: a divider never holds a value that could be missing.
        return false;
    }
}
