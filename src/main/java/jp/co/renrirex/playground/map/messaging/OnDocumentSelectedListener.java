/*
 * Callback that receives the raw Firestore DocumentSnapshot of a selected post.
 */
package jp.co.renrirex.playground.map.messaging;

import com.google.firebase.firestore.DocumentSnapshot;

public interface OnDocumentSelectedListener {
    void onPostSelected(DocumentSnapshot document);
}
