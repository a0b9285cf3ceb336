/*
 * Stand-in for the Like Button library (com.github.jd-alexander:LikeButton, not served): told when
 * the user's tap turns a LikeButton on (liked) or off (unLiked).
 */
package com.like;

public interface OnLikeListener {
    void liked(LikeButton likeButton);

    void unLiked(LikeButton likeButton);
}
