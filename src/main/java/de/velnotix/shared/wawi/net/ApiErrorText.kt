package de.velnotix.shared.wawi.net

import org.json.JSONObject
import retrofit2.Response

/**
 * Fehler-Body lesbar machen: zieht `{"code": "..."}` UND das detaillierte
 * `{"error": "...", "conflict": {...}}` aus dem Body.
 *
 * Der komplette `conflict`-Block wird mitgegeben (sku/name/source/
 * packagingName); fehlt er, bleibt `conflict` `null`.
 *
 * Fallback-Kette fuer `code`: `code` → `error` → null.
 * Fallback-Kette fuer `text`: `error` → `message` → null.
 */
fun <T> Response<T>.apiError(): ApiError {
    // The error body can be read only once, so a read failure counts as having no body.
    val raw = try { errorBody()?.string() } catch (_: Exception) { null }
    if (raw.isNullOrBlank()) return ApiError(null, null)
    return try {
        val json = JSONObject(raw)
        // This is null when "conflict" is missing or is not an object.
        val c = json.optJSONObject("conflict")
        val conflict = c?.let {
            ApiConflict(
                sku = it.optString("sku").blankToNull(),
                name = it.optString("name").blankToNull(),
                source = it.optString("source").blankToNull(),
                packagingName = it.optString("packagingName").blankToNull(),
            )
        }
        ApiError(
            code = json.optString("code").ifBlank { json.optString("error").blankToNull() },
            text = json.optString("error").ifBlank { json.optString("message") }.blankToNull(),
            conflict = conflict,
        )
    } catch (_: Exception) {
        // A non-JSON body, such as an HTML page from a proxy, gives an empty error.
        ApiError(null, null)
    }
}

/**
 * optString returns "" for missing keys, so blank values become null here.
 */
private fun String?.blankToNull(): String? = this?.takeIf { it.isNotBlank() }
