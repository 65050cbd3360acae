package com.teltario.sitd.whatsnext.notification;

import com.teltario.sitd.whatsnext.card.Card;

/**
 * What a deck change does to the notification: a new card to post, and whether the posted one was
 * taken off.
 */
public class PostResult {
    public final Card newPost;
    public final boolean oldRemoved;

    public PostResult(Card newPost, boolean oldRemoved) {
        this.newPost = newPost;
        this.oldRemoved = oldRemoved;
    }
}
