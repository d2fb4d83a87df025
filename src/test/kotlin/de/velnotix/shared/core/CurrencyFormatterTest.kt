/*
 * Checks that CurrencyFormatter and Money format and parse amounts per country.
 */
package de.velnotix.shared.core

import org.junit.Assert.assertEquals
import org.junit.Test

class CurrencyFormatterTest {
    @Test
    fun pricesAreFormattedAndParsedPerCountry() {
        assertEquals("512,50 €", CurrencyFormatter.formatPrice(512.5, "DE"))
        assertEquals("\$512.50", CurrencyFormatter.formatPrice(512.5, "US"))
        assertEquals(12.5, CurrencyFormatter.parsePrice("12,50", "DE")!!, 0.0001)
        // 512.50 euros is 51250 minor units (512.5 × 100).
        assertEquals(Money.ofMinor(51250), Money.ofDecimal(512.5, Currency.EUR))
    }

    @Test
    fun euroAmountsGroupForDisplayAndParseBack() {
        assertEquals("1.234,50 €", CurrencyFormatter.format(1234.5, "AT"))
        assertEquals("1234,50", CurrencyFormatter.formatInputPrice(1234.5, "DE"))
        assertEquals(1234.5, CurrencyFormatter.parsePrice("1.234,50 €", "DE")!!, 0.0001)
        // Separators that fit no German number pattern make parsePrice return null.
        assertEquals(null, CurrencyFormatter.parsePrice("1,2,3.4", "DE"))
        // A lower-case country code is accepted too: "de" gives the euro here.
        assertEquals(1234.5, Money.ofDecimal(1234.5, Currency.EUR).toDecimal(Currency.forCountry("de")), 0.0001)
    }
}
