/*
 * Pairs a success flag with a token list, defaulting to false and an empty list.
 */
package de.velnotix.shared.wawi

data class BISPrintTokensResponse(
    val success: Boolean = false,
    val tokens: List<BISPrintTokenDto> = emptyList(),
)
