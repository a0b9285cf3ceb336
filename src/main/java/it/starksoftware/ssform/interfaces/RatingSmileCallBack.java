/*
 * Receives the position chosen in a smile rating element as an int.
 */
package it.starksoftware.ssform.interfaces;

public interface RatingSmileCallBack {

    void callbackRatingSmileReturn(int position);
}
