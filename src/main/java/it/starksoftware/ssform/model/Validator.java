/*
 * Pairs a form element with the message for its failed check; both fields are set once in the
 * constructor and only read afterwards, so an instance never changes.
 */
package it.starksoftware.ssform.model;

/**
 * A failed check of one form element, as returned by FormBuildHelper.validateForm().
 */
public class Validator {

    private final FormObject mFormObject;
    private final String mValidatorMessage;

    public Validator(FormObject formObject, String validatorMessage) {
        this.mFormObject = formObject;
        this.mValidatorMessage = validatorMessage;
    }

    /**
     * The element whose value failed.
     */
    public FormObject getFormObject() {
        return mFormObject;
    }

    /**
     * The message to show for the failure; the element's required response message when it has
     * one.
     */
    public String getValidatorMessage() {
        return mValidatorMessage;
    }
}
