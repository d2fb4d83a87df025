package de.velnotix.shared.wawi

/** Generic simple response (success + optional error). */
data class WaiterSimpleResponse(
    val success: Boolean,
    val error: String? = null,
)
