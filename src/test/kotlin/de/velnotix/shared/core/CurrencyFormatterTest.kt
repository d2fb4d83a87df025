package de.velnotix.shared.core

import org.junit.Assert.assertEquals
import org.junit.Test

class CurrencyFormatterTest {
    @Test
    fun pricesAreFormattedAndParsedPerCountry() {
        assertEquals("512,50 €", CurrencyFormatter.formatPrice(512.5, "DE"))
        assertEquals("\$512.50", CurrencyFormatter.formatPrice(512.5, "US"))
        assertEquals(12.5, CurrencyFormatter.parsePrice("12,50", "DE")!!, 0.0001)
        assertEquals(Money.ofMinor(51250), Money.ofDecimal(512.5, Currency.EUR))
    }
}
