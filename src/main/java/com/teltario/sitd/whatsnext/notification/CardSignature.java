package com.teltario.sitd.whatsnext.notification;

import com.teltario.sitd.whatsnext.card.Card;
import com.teltario.sitd.whatsnext.card.CardId;
import com.teltario.sitd.whatsnext.card.CardType;

/**
 * Names a card of the deck by its id and type, as text that the (String) constructor reads back:
 * "TYPE|SOURCE/id", with an empty type for none.
 */
public class CardSignature {
    public final CardId cardId;
    public final CardType cardType;

    public CardSignature(CardId cardId, CardType cardType) {
        this.cardId = cardId;
        this.cardType = cardType;
    }

    public CardSignature(Card card) {
        this(card.getId(), card.getType());
    }

    public CardSignature(String signature) {
        int bar = signature.indexOf('|');
        String type = signature.substring(0, bar);
        this.cardType = type.isEmpty() ? null : CardType.valueOf(type);
        this.cardId = new CardId(signature.substring(bar + 1));
    }

    @Override
    public String toString() {
        return (cardType == null ? "" : cardType.name()) + "|" + cardId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CardSignature && o.toString().equals(toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }
}
