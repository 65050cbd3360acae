package com.teltario.sitd.whatsnext.widget;

import android.content.Context;

import com.teltario.sitd.whatsnext.WhatsNextSettings;
import com.teltario.sitd.whatsnext.card.CardData;
import com.teltario.sitd.whatsnext.card.CardUpdater;
import com.teltario.sitd.whatsnext.card.CardUpdater.Target;

/**
 * An enumeration for widget rendering. Three possible values indicate: -
 * {@link #PROMPT_TO_ENABLE} Prompt user to enable WhatsNext service -
 * {@link #NO_CONTENT_TO_DISPLAY} When the service is enabled but no card in card deck - {@link #CARD_LIST}
 * When the service is enabled and there are some cards in card deck
 */
enum WidgetRenderingPolicy {
    CARD_LIST, // service enabled and display list of cards
    NO_CONTENT_TO_DISPLAY, // service enabled but no cards.
    PROMPT_TO_ENABLE;

    static WidgetRenderingPolicy resolve(Target renderingTarget, Context context) {
        // A disabled service always resolves to PROMPT_TO_ENABLE, whatever the deck holds.
        WidgetRenderingPolicy policy = PROMPT_TO_ENABLE;
        boolean hasAnyCard = false;
        if (WhatsNextSettings.isWhatsNextEnabled(context)) {
            final CardData cardList = CardUpdater.getCardDeck();
            // A null deck skips the switch, so hasAnyCard stays false and the result is
            // NO_CONTENT_TO_DISPLAY, even for an unsupported target.
            if (cardList != null)
                switch (renderingTarget) {
                case WIDGET:
                    hasAnyCard = !cardList.widgetCards.isEmpty();
                    break;
                case LOCKSCREEN:
                    hasAnyCard = !cardList.lockScreenCards.isEmpty();
                    break;
                default:
                    throw new IllegalArgumentException("unsupported target: " + renderingTarget);
                }

            // CARD_LIST requires the list for the given target to be non-empty. The other target's
            // cards are not considered.
            policy = hasAnyCard ? CARD_LIST : NO_CONTENT_TO_DISPLAY;
        }
        return policy;
    }
}
