package de.velnotix.shared.wawi

/**
 * Single line item of a synced sale.
 */
data class SyncSaleItem(
    val articleId: String? = null,
    val sku: String? = null,
    val name: String? = null,

    val quantity: Double = 1.0,
    val unitPrice: Double = 0.0,
    val totalPrice: Double = 0.0,
    val taxRate: Double = 0.0,
    val discountPercent: Double = 0.0,

    val isDepositItem: Boolean = false,
    val isReceivableSettlementItem: Boolean = false,
    val isMarginScheme: Boolean = false,
    val imei: String? = null,
    val serialNumber: String? = null,

    val componentSerials: List<SyncComponentSerial>? = null,
    val componentItems: List<String>? = null,
    val modifiers: List<SyncSaleItemModifier>? = null,
)
