/*
 * Request to create a stock correction; only direction and lines are required, and reason defaults
 * to "other".
 */
package de.velnotix.shared.wawi

data class MdeCorrectionCreateRequest(
    val direction: String,
    val reason: String = "other",
    val note: String? = null,
    val lines: List<MdeCorrectionLineRequest>,
    val warehouseId: String? = null,
    val clientRequestId: String? = null,
)
