package com.teltario.sitd.whatsnext.card;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A deck: its cards in order, those the widgets and the lock screen show, and when its times next
 * need drawing again. Decks do not change; a change makes a new one.
 */
public class CardData {
    public final List<Card> cards;
    public final List<Card> widgetCards;
    public final List<Card> lockScreenCards;
    public final long refreshTime;

    public CardData(List<Card> allCards) {
        List<Card> shown = new ArrayList<Card>();
        List<Card> widget = new ArrayList<Card>();
        List<Card> lockScreen = new ArrayList<Card>();
        for (Card card : allCards) {
            if (card.isDismissed()) {
                continue;
            }
            shown.add(card);
            if (card.getType().isGoodForAppAndWidget) {
                widget.add(card);
            }
            if (card.getType().isGoodLockScreen) {
                lockScreen.add(card);
            }
        }
        cards = Collections.unmodifiableList(shown);
        widgetCards = Collections.unmodifiableList(widget);
        lockScreenCards = Collections.unmodifiableList(lockScreen);
        // remaining times are shown in minutes
        refreshTime = System.currentTimeMillis() + 60000;
    }

    /** The deck with the card of the same id and type in place of the old one. */
    public CardData replaceCard(Card card) {
        List<Card> replaced = new ArrayList<Card>(cards);
        for (int i = 0; i < replaced.size(); i++) {
            if (replaced.get(i).getId().equals(card.getId()) && replaced.get(i).getType() == card.getType()) {
                replaced.set(i, card);
            }
        }
        return new CardData(replaced);
    }

    public Card findCard(CardId id) {
        for (Card card : cards) {
            if (card.getId().equals(id)) {
                return card;
            }
        }
        return null;
    }

    public Card findCard(CardId id, CardType type) {
        for (Card card : cards) {
            if (card.getId().equals(id) && card.getType() == type) {
                return card;
            }
        }
        return null;
    }
}
