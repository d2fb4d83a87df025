package de.velnotix.shared.wawi

/**
 * A bookable service offered by the shop.
 */
data class SyncService(
    val id: String,
    val name: String,
    val duration: Int,
    val price: Double,
    val color: String,
    val source: String = "pos",
    val onlineEnabled: Boolean = true,

    val posProductId: Long? = null,
    val isPartnerService: Boolean = false,
)
