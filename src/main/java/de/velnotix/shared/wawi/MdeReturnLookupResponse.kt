/*
 * Lookup result carrying a summary; backticks let the Kotlin keyword return serve as name.
 */
package de.velnotix.shared.wawi

data class MdeReturnLookupResponse(
    val success: Boolean,
    val `return`: MdeReturnSummary? = null,
    val error: String? = null
)
