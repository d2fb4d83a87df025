/*
 * Describes one stock change for an article; reason defaults to pos_sale and quantity to zero.
 */
package de.velnotix.shared.wawi

data class SyncStockMovement(
    val articleId: String,
    val quantity: Int = 0,
    val reason: String = "pos_sale",
    val referenceId: String? = null,
)
