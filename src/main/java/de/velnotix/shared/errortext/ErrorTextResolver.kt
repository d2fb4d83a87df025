package de.velnotix.shared.errortext

/** Purer, zustandsloser Resolver. Erstes (nach priority sortiertes) Regel-Match gewinnt. */
object ErrorTextResolver {

    /**
     * Loest rohe Fehlerdaten zu einem Klartext auf.
     *
     * @param raw             Rohtext (statusMessage, Prozess-Output, Exceptionmessage) - darf null sein
     * @param httpStatus      Optional: HTTP-Status einer Antwort
     * @param exceptionClass  Optional: voller Klassenname der Exception
     * @param resultCode      Optional: Returncode vom Terminal
     */
    fun resolve(
        raw: String?,
        httpStatus: Int? = null,
        exceptionClass: String? = null,
        resultCode: Int? = null,
    ): Klartext {
        val rule = ErrorTextCatalog.rules
            .sortedBy { it.priority }
            .firstOrNull { rule ->
                rule.matchers.any { matches(it, raw, httpStatus, exceptionClass, resultCode) }
            } ?: ErrorTextCatalog.fallback

        return Klartext(
            supportCode = rule.supportCode,
            title = rule.title,
            explanation = rule.explanation,
            category = rule.category,
            hint = rule.hint,
            retriable = rule.retriable,
        )
    }

    private fun matches(
        m: Matcher,
        raw: String?,
        httpStatus: Int?,
        exceptionClass: String?,
        resultCode: Int?,
    ): Boolean = when (m) {
        is Matcher.Substring -> raw != null && raw.contains(m.value, m.ignoreCase)
        is Matcher.Regex -> raw != null &&
            Regex(m.pattern, RegexOption.IGNORE_CASE).containsMatchIn(raw)
        is Matcher.HttpStatus -> httpStatus != null && httpStatus == m.code
        is Matcher.ResultCode -> resultCode != null && resultCode == m.code
        is Matcher.ExceptionClass -> exceptionClass != null && classMatches(exceptionClass, m.fqcn)
    }

    /** Exakter Klassenname (ohne Gross-/Kleinschreibung) oder Suffix-Treffer; '/' zaehlt als '.'. */
    private fun classMatches(actual: String, expected: String): Boolean {
        val a = actual.replace('/', '.')
        val e = expected.replace('/', '.')
        return a.equals(e, ignoreCase = true) ||
            a.lowercase().endsWith(e.lowercase())
    }
}
