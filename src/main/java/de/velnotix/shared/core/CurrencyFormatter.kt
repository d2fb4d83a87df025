package de.velnotix.shared.core

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/**
 * Shared Currency Formatter
 * Supports Country-specific formatting (EU Format vs US Format)
 * - EU (Österreich, Deutschland, Schweiz): Komma als Dezimaltrenner, Leerzeichen Symbol (512,50 €)
 * - US (USA): Punkt als Dezimaltrenner, führendes Symbol ($512.50)
 * - UK (Großbritannien): Punkt als Dezimaltrenner, führendes Symbol (£512.50)
 * - TH (Thailand): Punkt als Dezimaltrenner, Leerzeichen Symbol (512.50 ฿)
 */
object CurrencyFormatter {

    /**
     * Always two fraction digits and groups of three, so 1234.5 becomes "1.234,50" (EU) or
     * "1,234.50" (US/TH).
     */
    private const val DECIMAL_PATTERN = "#,##0.00"
    
    // EU Format (Komma als Dezimaltrenner) - Österreich, Deutschland, Schweiz
    private val germanDecimalSymbols = DecimalFormatSymbols(Locale.GERMANY).apply {
        // The separators are set explicitly so the output does not depend on the locale's own
        // data.
        decimalSeparator = ','
        groupingSeparator = '.'
    }
    private val germanPriceFormat = DecimalFormat(DECIMAL_PATTERN, germanDecimalSymbols)
    /**
     * No grouping, so the text can go straight back through parsePrice: 1234.5 becomes "1234,50".
     */
    private val germanInputFormat = DecimalFormat("#0.00", germanDecimalSymbols)

    // US Format (Punkt als Dezimaltrenner)
    private val englishDecimalSymbols = DecimalFormatSymbols(Locale.US).apply {
        decimalSeparator = '.'
        groupingSeparator = ','
    }
    private val englishPriceFormat = DecimalFormat(DECIMAL_PATTERN, englishDecimalSymbols)
    private val englishInputFormat = DecimalFormat("#0.00", englishDecimalSymbols)

    // TH Format (Punkt als Dezimaltrenner)
    private val thaiDecimalSymbols = DecimalFormatSymbols(Locale("th", "TH")).apply {
        decimalSeparator = '.'
        groupingSeparator = ','
    }
    private val thaiPriceFormat = DecimalFormat(DECIMAL_PATTERN, thaiDecimalSymbols)
    private val thaiInputFormat = DecimalFormat("#0.00", thaiDecimalSymbols)

    /**
     * Formatiert einen Betrag mit länderspezifischem Format und Symbol
     * @param amount Der zu formatierende Betrag
     * @param countryCode Der Ländercode (AT, DE, CH, US, GB, TH)
     * @param currencySymbol Das Währungssymbol
     * @return Formatierter String:
     *   - EU (AT, DE, CH): Symbol nachgestellt mit Leerzeichen (512,50 €)
     *   - US: Symbol vorangestellt ohne Leerzeichen ($512.50)
     *   - UK: Symbol vorangestellt ohne Leerzeichen (£512.50)
     *   - TH: Symbol nachgestellt mit Leerzeichen (512.50 ฿)
     */
    fun formatPrice(amount: Double, countryCode: String, currencySymbol: String = ""): String {
        // A blank symbol, including " ", falls back to the country's symbol.
        val symbol = currencySymbol.ifBlank { getCurrencySymbol(countryCode) }
        // Unknown codes use the US layout but get "€" from getCurrencySymbol, so "XX" gives
        // "€512.50". CH gives "512,50 CHF".
        return when (countryCode.uppercase()) {
            "AT", "DE", "CH" -> {
                // EU Format: Symbol nachgestellt (512,50 €)
                "${germanPriceFormat.format(amount)} $symbol"
            }
            "US", "GB", "EN" -> {
                // US/UK Format: Symbol vorangestellt ohne Leerzeichen ($512.50 / £512.50)
                "$symbol${englishPriceFormat.format(amount)}"
            }
            "TH" -> {
                // Thai Format: Symbol nachgestellt mit Leerzeichen (512.50 ฿)
                "${thaiPriceFormat.format(amount)} $symbol"
            }
            else -> {
                "$symbol${englishPriceFormat.format(amount)}"
            }
        }
    }

    /**
     * Formatiert einen Betrag mit länderspezifischem Format und Symbol
     * @param amount Der zu formatierende Betrag
     * @param countryCode Der Ländercode (AT, DE, CH, US, GB, TH)
     * @return Formatierter String (z.B. "512,50 €" für EU oder "$512.50" für US)
     */
    fun format(amount: Double, countryCode: String): String {
        return formatPrice(amount, countryCode, getCurrencySymbol(countryCode))
    }

    /**
     * Formatiert einen Betrag nur mit länderspezifischem Format (ohne Symbol)
     * @param amount Der zu formatierende Betrag
     * @param countryCode Der Ländercode
     * @return Formatierter String (z.B. "512,50" für EU oder "512.50" für US)
     */
    fun formatAmount(amount: Double, countryCode: String): String {
        // TH goes to the English format, which has the same separators as the Thai one.
        return when (countryCode.uppercase()) {
            "AT", "DE", "CH" -> germanPriceFormat.format(amount)
            else -> englishPriceFormat.format(amount)
        }
    }

    /**
     * Gibt den ISO-Währungscode für das Land zurück
     * @param countryCode Der Ländercode
     * @return ISO-Code (z.B. "EUR", "CHF", "USD")
     */
    fun getCurrencyIsoCode(countryCode: String): String {
        return when (countryCode.uppercase()) {
            "AT", "DE" -> "EUR"
            "CH" -> "CHF"
            "US" -> "USD"
            "GB" -> "GBP"
            "TH" -> "THB"
            "JP" -> "JPY"
            else -> "EUR"
        }
    }

    /**
     * Formatiert einen Betrag für ein Eingabefeld (ohne Tausendertrennzeichen und Symbol)
     * @param amount Der zu formatierende Betrag
     * @param countryCode Der Ländercode
     * @return Formatierter String (z.B. "512,50" für EU oder "512.50" für US/TH)
     */
    fun formatInputPrice(amount: Double, countryCode: String): String {
        return when (countryCode.uppercase()) {
            "AT", "DE", "CH" -> germanInputFormat.format(amount)
            "TH" -> thaiInputFormat.format(amount)
            else -> englishInputFormat.format(amount)
        }
    }

    /**
     * Konvertiert einen Text-Preiswert in einen Double-Wert
     * Unterstützt EU (Komma), US (Punkt) und Thai Format
     * @param input Der eingegebene Text (z.B. "512,50" / "512.50" oder "5.12")
     * @param countryCode Der Ländercode
     * @return Double-Wert oder null bei ungültiger Eingabe
     */
    fun parsePrice(input: String, countryCode: String): Double? {
        if (input.isBlank()) return null

        return try {
            // Only €, ฿ and $ are stripped. "CHF" or "£" stay in the text and make the result
            // null.
            val cleanInput = input.trim()
                .replace("€", "")
                .replace("฿", "")
                .replace("$", "")
                .trim()

            val normalizedInput = when (countryCode.uppercase()) {
                "AT", "DE", "CH" -> {
                    // EU Format: Komma als Dezimaltrenner
                    if (cleanInput.contains(',') && cleanInput.contains('.')) {
                        // "1.234,50" becomes "1234.50". With more than one comma the text is left
                        // as it is and fails to parse.
                        val parts = cleanInput.split(',')
                        if (parts.size == 2) {
                            parts[0].replace(".", "") + "." + parts[1]
                        } else {
                            cleanInput
                        }
                    } else if (cleanInput.contains(',')) {
                        // "512,50" becomes "512.50".
                        cleanInput.replace(',', '.')
                    } else {
                        // Text with only dots keeps them, so "5.12" parses as 5.12.
                        cleanInput
                    }
                }
                else -> {
                    // US/UK/TH Format: Punkt als Dezimaltrenner
                    if (cleanInput.contains(',') && cleanInput.contains('.')) {
                        // "1,234.50" becomes "1234.50". Text with only commas, such as "512,50",
                        // is left as it is and returns null.
                        cleanInput.replace(",", "")
                    } else {
                        cleanInput
                    }
                }
            }

            normalizedInput.toDoubleOrNull()
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Unknown codes fall back to "€", the same as EUR in getCurrencyIsoCode.
     */
    fun getCurrencySymbol(countryCode: String): String {
        return when (countryCode.uppercase()) {
            "AT", "DE" -> "€"
            "CH" -> "CHF"
            "US" -> "$"
            "GB" -> "£"
            "TH" -> "฿"
            "JP" -> "¥"
            else -> "€"
        }
    }

    /**
     * Gibt das Dezimaltrennzeichen für das Land zurück
     * @param countryCode Der Ländercode (AT, DE, CH, US, GB, TH)
     * @return Dezimaltrennzeichen (',' für AT/DE/CH, sonst '.')
     */
    fun getDecimalSeparator(countryCode: String): Char {
        return when (countryCode.uppercase()) {
            "AT", "DE", "CH" -> ','
            "US", "GB", "TH", "IE", "JP" -> '.'
            else -> '.'
        }
    }

    /**
     * Formatiert einen Prozentwert für die Anzeige (z.B. MwSt-Satz).
     * EU: Komma als Dezimaltrenner, US/TH: Punkt.
     */
    fun formatPercentage(value: Double, countryCode: String): String {
        // DecimalFormat rounds HALF_EVEN and String.format rounds HALF_UP, so 0.125 gives "0,12"
        // here and "0.13" in the other branch.
        return when (countryCode.uppercase()) {
            "AT", "DE", "CH" -> germanInputFormat.format(value).replace('.', ',')
            else -> String.format(java.util.Locale.US, "%.2f", value)
        }
    }

    /**
     * Parst einen eingegebenen Prozentwert (z.B. "8,00" oder "8.00").
     * Entfernt ggf. ein abschliessendes Prozentzeichen und Leerzeichen.
     */
    fun parsePercentage(input: String, countryCode: String): Double? {
        if (input.isBlank()) return null

        return try {
            // Only '%' is removed. For EU codes the comma is then turned into a dot, so "8,00%"
            // gives 8.0.
            val clean = input.trim().replace("%", "")
            when (countryCode.uppercase()) {
                "AT", "DE", "CH" -> clean.replace(',', '.').toDoubleOrNull()
                else -> clean.toDoubleOrNull()
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Gibt einen InputFilter zurück, der nur gültige Preis-Eingaben erlaubt
     * @param countryCode Der Ländercode
     * @return InputFilter Funktion
     */
    fun getPriceInputFilter(countryCode: String): (String) -> String {
        // Every branch allows the same characters. The filter only removes other characters, so
        // the result can still be malformed and needs parsePrice.
        return { input ->
            when (countryCode.uppercase()) {
                "AT", "DE", "CH" -> input.filter { it.isDigit() || it == ',' || it == '.' }
                "US", "GB", "TH" -> input.filter { it.isDigit() || it == '.' || it == ',' }
                else -> input.filter { it.isDigit() || it == ',' || it == '.' }
            }
        }
    }
}
