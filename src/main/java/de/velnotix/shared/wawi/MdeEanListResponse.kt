/*
 * Wraps an EAN list result with a success flag, an error text and a conflict.
 */
package de.velnotix.shared.wawi

data class MdeEanListResponse(
    val success: Boolean = false,
    val eans: List<MdeArticleEan>? = null,
    val newPrimary: String? = null,
    val jtlSynced: Boolean? = null,
    val error: String? = null,
    val conflict: MdeEanConflict? = null
) {
    /**
     * Never null: falls back to an empty list when eans is missing.
     */
    val safeEans: List<MdeArticleEan>
        get() = eans ?: emptyList()
}
