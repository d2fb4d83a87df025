package de.velnotix.shared.core

/**
 * Supported ISO-4217 currencies with display symbol and number of decimals.
 */
enum class Currency(val isoCode: String, val symbol: String, val decimals: Int) {
    /**
     * All entries use 2 decimals, so 12.50 is 1250 minor units.
     */
    EUR("EUR", "€", 2),
    CHF("CHF", "CHF", 2),
    THB("THB", "฿", 2),
    USD("USD", "$", 2),
    GBP("GBP", "£", 2),
    PLN("PLN", "zł", 2),
    CZK("CZK", "Kč", 2);

    /**
     * forCountry upper-cases its input, so "ch" gives CHF; codes without a mapping give EUR.
     */
    companion object {
        /** Lookup by ISO code, case-insensitive. `null` if no currency matches. */
        fun fromIsoCode(code: String): Currency? =
            entries.firstOrNull { it.isoCode.equals(code, true) }

        /**
         * Currency for an ISO country code; EUR for unknown countries.
         */
        fun forCountry(countryCode: String): Currency = when (countryCode.uppercase()) {
            // Swiss franc for Switzerland and Liechtenstein.
            "CH", "LI" -> CHF
            "GB" -> GBP
            "PL" -> PLN
            "CZ" -> CZK
            "US" -> USD
            "TH" -> THB
            else -> EUR
        }
    }
}
