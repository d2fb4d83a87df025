/*
 * Holds a token creation result; every field except success is nullable.
 */
package de.velnotix.shared.wawi

data class BISPrintCreateTokenResponse(
    val success: Boolean = false,
    val tokenId: String? = null,
    val token: String? = null,
    val label: String? = null,
    val tokenType: String? = null
)
