/*
 * Tests address detection in Chinese and English text and the parsing of a stored address string
 * into an Address.
 */
package com.teltario.ctc.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AddressDetectionTest {

    @Test
    public void chineseAddressNeedsDigitAndTwoMarkers() {
        assertTrue(ChineseUtils.containsFullAddress("台北市中山路12號"));
        // Each negative case drops one requirement: this one a marker, the next the digits.
        assertFalse(ChineseUtils.containsFullAddress("中山路12"));
        assertFalse(ChineseUtils.containsFullAddress("中山路號"));
    }

    @Test
    public void englishAddressByStreetWordOrPostcode() {
        assertTrue(EnglishUtils.containsFullAddress("meet at 12 Main St."));
        assertTrue(EnglishUtils.containsFullAddress("SW1A 1AA"));
        assertFalse(EnglishUtils.containsFullAddress("lunch with Anna"));
    }

    @Test
    public void formalAddressFieldsSplitOnDoubleEquals() {
        // Fields are split on "==", so this string holds eight fields; the empty ones become null
        // and the last is read as the number 7.
        assertEquals(new Address("TW", null, "台北市", "信義區", "信義路五段", null, null, 7),
                Address.fromString("TW====台北市==信義區==信義路五段======7"));
    }

    @Test
    public void beitouIsACityLikeAnyOther() {
        assertEquals("北投區", Address.fromString("TW====北投區").city);
    }
}
