/*
 * Callback a leaderboard row uses to report the result snapshot that was tapped.
 */
package jp.co.renrirex.playground.map.result;

import com.google.firebase.firestore.DocumentSnapshot;

public interface OnResultSelectedListener {

    void onResultSelected(final DocumentSnapshot snap);
}
