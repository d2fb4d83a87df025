/*
 * Response holding a success flag, a hasTse flag that defaults to false, optional TSE data, and a
 * live-status map whose values are untyped.
 */
package de.velnotix.shared.wawi

data class WaWiTseStatusResponse(
    val success: Boolean,
    val hasTse: Boolean = false,
    val tseData: WaWiTseData? = null,
    val liveStatus: Map<String, Any>? = null
)
