/*
 * Receives a switch element's flips, with the element, its tag and the new state, so one handler
 * can serve several switches.
 */
package it.starksoftware.ssform.interfaces;

import it.starksoftware.ssform.model.FormElementSwitch;

public interface SwitchCallBack {

    /**
     * Called when the user flips the switch. The element already holds isChecked when this runs.
     */
    void callbackSwitchReturn(FormElementSwitch formElementSwitch, Object tag, boolean isChecked);
}
