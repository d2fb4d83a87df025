/*
 * Describes one print token record where only id must be given; every other field defaults to null
 * or a fixed string.
 */
package de.velnotix.shared.wawi

data class BISPrintTokenDto(
    val id: String,
    val clientId: String? = null,
    val clientName: String? = null,
    val label: String = "",
    val tokenType: String = "client",
    val lastUsedAt: String? = null,
    val status: String = "active",
    val createdAt: String? = null,
)
