/*
 * Carries one table's numeric id, text number, display name, capacity and token.
 */
package de.velnotix.shared.wawi

data class ScanToOrderTableInfo(
    val id: Long,
    val tableNumber: String,
    val displayName: String,
    val capacity: Int,
    val token: String
)
