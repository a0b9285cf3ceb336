/*
 * Callback that receives the Post a user selected; PostFirestoreAdapter calls it on row clicks.
 */
package jp.co.renrirex.playground.map.messaging;

public interface OnPostSelectedListener {
    void onPostSelected(Post post);
}
