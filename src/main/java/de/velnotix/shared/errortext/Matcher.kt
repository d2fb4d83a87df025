package de.velnotix.shared.errortext

/**
 * Welches Fehler-Merkmal eine Regel auslöst.
 */
sealed interface Matcher {
    /** Enthält die Fehlerquelle diesen Text (Groß/Klein je nach [ignoreCase]). */
    data class Substring(val value: String, val ignoreCase: Boolean = true) : Matcher

    /** Der Regex trifft auf den Fehlertext zu. */
    data class Regex(val pattern: String) : Matcher

    /** Der Exception-Klassenname passt zu [fqcn] (z.B. JSONException). */
    data class ExceptionClass(val fqcn: String) : Matcher

    /** Result-Code entspricht exakt [code]. */
    data class ResultCode(val code: Int) : Matcher

    /** HTTP-Statuscode (z.B. 401). */
    data class HttpStatus(val code: Int) : Matcher
}
