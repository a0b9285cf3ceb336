/*
 * Receives the picked Date together with its date-time element and tag, so one implementation can
 * serve several date or time fields.
 */
package it.starksoftware.ssform.interfaces;

import it.starksoftware.ssform.model.FormElementDateTime;

import java.util.Date;

public interface DateTimeCallBack {

    /**
     * Called after the user picked a date and/or time. The element already holds the new date
     * when this runs; tag is the element's tag (an Integer).
     */
    void callbackDateTimeReturn(Date date, FormElementDateTime formElementDateTime, Object tag);
}
