/*
 * Receives the two dates chosen in a date switcher, plus that element and a caller-supplied tag.
 */
package it.starksoftware.ssform.interfaces;

import it.starksoftware.ssform.model.FormElementDateSwitcher;

import java.util.Date;

public interface DateSwitcherCallBack {

    void callbackDateSwitcherReturn(Date firstDate, Date secondDate, FormElementDateSwitcher formElementDateSwitcher, Object tag);
}
