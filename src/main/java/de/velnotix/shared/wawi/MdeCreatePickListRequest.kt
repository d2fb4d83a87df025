package de.velnotix.shared.wawi

// --- Pick List Creation ---

data class MdeCreatePickListRequest(
    val orderId: String,
    val allowPartialDelivery: Boolean = false
)
