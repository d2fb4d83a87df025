package com.velnotix.wms.data

import org.json.JSONObject

/**
 * Macht fehlerhafte Response-Bodies nutzerfreundlich lesbar.
 *
 * Strategie:
 *   1. JSON-Body mit Feld `error`/`message`/`detail` → dessen Wert wird verwendet.
 *   2. HTML-Body → knappe, neutrale Meldung (je nach HTTP-Status).
 *   3. Sonstiger Body → die ersten 200 Zeichen unverändert, bei leerem Body "Fehler <code>".
 */
object ApiErrorText {

    fun from(rawBody: String?, code: Int): String {
        val body = rawBody?.trim().orEmpty()
        if (body.isNotEmpty() && !looksLikeHtml(body)) {
            runCatching {
                val json = JSONObject(body)
                listOf("error", "message", "detail")
                    .firstNotNullOfOrNull { key ->
                        json.optString(key, "").takeIf { it.isNotBlank() }
                    }
                    ?.let { return it }
            }
        }
        if (looksLikeHtml(body)) {
            return when (code) {
                502, 503, 504 -> "Server gerade nicht erreichbar — bitte in einem Moment erneut versuchen."
                else -> "Server antwortet unerwartet (Fehler $code) — bitte erneut versuchen."
            }
        }
        return body.take(200).ifBlank { "Fehler $code" }
    }

    private fun looksLikeHtml(body: String): Boolean {
        val head = body.take(200).lowercase()
        return head.startsWith("<!doctype") ||
            head.startsWith("<html") ||
            head.contains("<head") ||
            head.contains("<body")
    }
}
