package de.velnotix.shared.wawi

import com.google.gson.annotations.SerializedName

/**
 * A single incoming scan-to-order order.
 *
 * The serialized `id` field carries the cloud-side [cloudOrderId].
 */
data class ScanToOrderIncomingOrder(
    /** Cloud-side order ID, serialized as `id`. */
    @SerializedName("id") val cloudOrderId: String,
    val tableToken: String? = null,
    val tableNumber: String? = null,
    val orderNumber: Int? = null,
    val items: List<ScanToOrderIncomingItem>,
    val sessionId: String? = null,
    val language: String = "de",
    val notes: String? = null,
    val customerEmail: String? = null,
    val createdAt: String? = null,
    val isAyceSession: Boolean = false,
    val ayceStartedAt: String? = null,
    val totalAmount: Double = 0.0,
    val customerName: String? = null,
    val customerPhone: String? = null,
    val deliveryAddress: ScanToOrderDeliveryAddress? = null,
    val paymentMethodCode: String? = null,
    val paymentStatus: String = "none",
    val isPrepaid: Boolean = false,
    val paidAt: String? = null,
)
