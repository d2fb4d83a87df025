/*
 * Reads server JSON into packing UI models: the missing items of a partial pack, and a takeover
 * prompt for an order locked elsewhere. Malformed JSON never throws here; it yields an empty list
 * or null.
 */
package com.velnotix.wms.ui.packing

import org.json.JSONObject
import retrofit2.Response

/**
 * Array entries that are not objects are skipped; absent fields default to 0.0, an empty SKU or
 * the name "Artikel".
 */
fun parsePartialMissing(raw: String): List<PartialMissingItem> = runCatching {
    // A missing or non-array "missingItems" key returns an empty list straight from the function.
    val arr = JSONObject(raw).optJSONArray("missingItems") ?: return emptyList()
    (0 until arr.length()).mapNotNull { idx ->
        arr.optJSONObject(idx)?.let { o ->
            PartialMissingItem(
                sku = o.optString("sku", ""),
                name = o.optString("name", "Artikel"),
                ordered = o.optDouble("ordered", 0.0),
                alreadyShipped = o.optDouble("alreadyShipped", 0.0),
                packed = o.optDouble("packed", 0.0),
                missing = o.optDouble("missing", 0.0),
            )
        }
    }
}.getOrDefault(emptyList())

/** Takeover prompt for a 409 "pack_locked" response that allows takeover, otherwise null. */
internal fun <T> Response<T>.lockedInfo(): PackLockPrompt? {
    if (code() != 409) return null
    return try {
        // A 409 without an error body gives null; the body can be read only once, so callers
        // cannot read it again after this.
        val json = JSONObject(errorBody()?.string() ?: return null)
        if (json.optString("error") != "pack_locked") return null
        if (!json.optBoolean("canTakeover", false)) return null
        // A null lockedMinutes stays null rather than 0, and a blank device name gets a generic
        // fallback.
        PackLockPrompt(
            deviceName = json.optString("lockedByDevice").ifBlank { "einem anderen Gerät" },
            minutes = if (json.isNull("lockedMinutes")) null else json.optInt("lockedMinutes"),
        )
    } catch (_: Exception) {
        null
    }
}
