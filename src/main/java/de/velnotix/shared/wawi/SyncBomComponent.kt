package de.velnotix.shared.wawi

/** Eine Bestandteil-Zeile einer Stückliste. */
data class SyncBomComponent(
    val sku: String = "",
    val name: String = "",
    val quantity: Double = 1.0,
    val articleId: String? = null
)
