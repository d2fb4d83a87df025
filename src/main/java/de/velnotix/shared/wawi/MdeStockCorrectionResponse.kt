/*
 * Returns a correction outcome: success defaults to false, corrected to 0, and shortfall, pick
 * plan, expiry lots and error to null.
 */
package de.velnotix.shared.wawi

data class MdeStockCorrectionResponse(
    val success: Boolean = false,
    val corrected: Int = 0,
    val shortfallQuantity: Int? = null,
    val pickPlan: List<MdePickStepDto>? = null,
    val expiryLots: List<MdeExpiryLotDto>? = null,
    val error: String? = null,
)
