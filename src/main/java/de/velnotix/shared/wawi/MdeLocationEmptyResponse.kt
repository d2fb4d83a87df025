/*
 * Holds an outcome whose defaults give an unsuccessful result with nothing written off and no pick
 * steps.
 */
package de.velnotix.shared.wawi

data class MdeLocationEmptyResponse(
    val success: Boolean = false,
    val writtenOff: Int = 0,
    val pickPlan: List<MdePickStepDto> = emptyList(),
    val shortfallQuantity: Int? = null,
    val error: String? = null,
)
