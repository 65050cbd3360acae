package com.teltario.sitd.whatsnext.card.wearable;

/**
 * One page of a card on a watch: an optional title over its lines.
 */
public class WearableMessage {
    public final String title;
    public final String[] lines;

    public WearableMessage(String title, String[] lines) {
        this.title = title;
        this.lines = lines;
    }
}
