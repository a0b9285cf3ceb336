/*
 * Callback for a tapped user location row, passed that row's document.
 */
package jp.co.renrirex.playground.map.live;

import com.google.firebase.firestore.DocumentSnapshot;

public interface OnUserLocationSelectedListener {

    void onUserLocationSelected(DocumentSnapshot locSnapshot);
}
