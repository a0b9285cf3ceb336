/*
 * Receives spinner selections. The Spinner widget is passed with the chosen entry so the receiver
 * can read or change the widget directly. Because a call also comes on first layout, an
 * implementation may be called without any user action.
 */
package it.starksoftware.ssform.interfaces;

import android.widget.Spinner;

import it.starksoftware.ssform.model.FormSpinnerObject;

public interface SpinnerCallBack {

    /**
     * Called whenever the spinner reports a selection, including the first one after it is laid
     * out. Hands back the selected entry, the element's tag (an Integer) and the Spinner widget.
     */
    void callbackSpinnerReturn(FormSpinnerObject formSpinnerObject, Object tag, Spinner spinner);
}
