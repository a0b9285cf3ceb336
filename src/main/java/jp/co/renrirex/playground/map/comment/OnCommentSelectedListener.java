/*
 * Callback through which a comment list reports a tapped comment to its screen.
 */
package jp.co.renrirex.playground.map.comment;

public interface OnCommentSelectedListener {

    void onCommentSelected(Comment comment);

}
