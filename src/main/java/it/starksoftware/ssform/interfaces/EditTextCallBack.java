/*
 * Receives an input-layout form element along with a caller-supplied tag.
 */
package it.starksoftware.ssform.interfaces;

import it.starksoftware.ssform.model.FormElementInputLayout;

public interface EditTextCallBack {

    void callbackEditTextReturn(FormElementInputLayout editText, Object tag);
}
