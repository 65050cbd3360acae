package com.teltario.sitd.whatsnext.notification;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.teltario.sitd.whatsnext.card.Card;
import com.teltario.sitd.whatsnext.card.CardUpdater;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * The stack of cards the notification has to show, newest on top, kept in preferences between
 * uses, with the cards the user dismissed there, so that they are not posted again. Changes are
 * written by close().
 */
public class NotificationCards {
    private static final String PREFS = "notification_cards";

    private final SharedPreferences prefs;
    private final LinkedList<CardSignature> stack = new LinkedList<CardSignature>();
    private final Set<String> dismissed;

    public NotificationCards(Context context) {
        prefs = context.getSharedPreferences(PREFS, 0);
        for (String signature : TextUtils.split(prefs.getString("stack", ""), "\n")) {
            stack.add(new CardSignature(signature));
        }
        dismissed = new HashSet<String>(prefs.getStringSet("dismissed", new HashSet<String>()));
    }

    public static NotificationCards open(Context context) {
        return new NotificationCards(context);
    }

    /** The card on top of the stack, or null. */
    public static Card getNotificationCard(Context context) {
        CardSignature top = new NotificationCards(context).peek();
        return top == null ? null : CardUpdater.getCard(top.cardId, top.cardType);
    }

    public CardSignature peek() {
        return stack.peek();
    }

    public int size() {
        return stack.size();
    }

    public void clear() {
        stack.clear();
    }

    public void remove(CardSignature signature) {
        stack.remove(signature);
    }

    public void dismiss(CardSignature signature) {
        stack.remove(signature);
        dismissed.add(signature.toString());
    }

    /**
     * Takes off the stack the cards no longer in the deck, and pushes the deck's new cards for
     * notifications, nearest last so that it is on top. The newest pushed is to be posted.
     */
    public PostResult update(List<Card> cards, Context context) {
        Set<CardSignature> inDeck = new HashSet<CardSignature>();
        for (Card card : cards) {
            inDeck.add(new CardSignature(card));
        }
        CardSignature top = stack.peek();
        boolean oldRemoved = stack.retainAll(inDeck) && top != null && !top.equals(stack.peek());
        Card newPost = null;
        List<Card> reversed = new ArrayList<Card>(cards);
        Collections.reverse(reversed);
        for (Card card : reversed) {
            CardSignature signature = new CardSignature(card);
            if (card.getType().isGoodForNotification && card.getReminder().isShowable()
                    && !stack.contains(signature) && !dismissed.contains(signature.toString())) {
                stack.push(signature);
                newPost = card;
            }
        }
        return new PostResult(newPost, oldRemoved);
    }

    public void close() {
        prefs.edit().putString("stack", TextUtils.join("\n", stack)).putStringSet("dismissed", dismissed).commit();
    }
}
