/*
 * Receives taps on a form button; because the element itself is passed back, one listener can
 * serve several buttons and tell them apart.
 */
package it.starksoftware.ssform.interfaces;

import it.starksoftware.ssform.model.FormElementButton;

public interface ButtonCallBack {

    /**
     * Called when the button is tapped, with the button element and its tag (an Integer).
     */
    void callbackButtonReturn(FormElementButton formElementButton, Object tag);
}
