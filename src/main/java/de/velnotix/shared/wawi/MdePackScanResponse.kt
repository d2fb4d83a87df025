/*
 * Holds a pack scan result: the success and booked flags default to false and quantity to 0, while
 * the code, lots, pick plan and error may be null.
 */
package de.velnotix.shared.wawi

data class MdePackScanResponse(
    val success: Boolean = false,
    val booked: Boolean = false,
    val quantity: Int = 0,
    val remainingLotQuantity: Int? = null,
    val code: String? = null,
    val expiryLots: List<MdeExpiryLotDto>? = null,
    val pickPlan: List<MdePickStepDto>? = null,
    val error: String? = null,
)
