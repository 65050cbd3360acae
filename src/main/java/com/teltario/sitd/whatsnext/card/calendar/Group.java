/*
 * Constants whose names are matched against contact group titles.
 */
package com.teltario.sitd.whatsnext.card.calendar;

enum Group {
    Non, VIP, Favorites
}
