package com.teltario.sitd.whatsnext.card.calendar.render;

/**
 * The cover-screen texts of a changed event: its hint, its text and its icon (-1 for none), as
 * string and drawable resources.
 */
public class TransCoverBuilder {
    public final int hint;
    public final int text;
    public final int icon;

    public TransCoverBuilder(int hint, int text, int icon) {
        this.hint = hint;
        this.text = text;
        this.icon = icon;
    }
}
