package de.velnotix.shared.wawi

// ==================== Batches (Chargenverfolgung) ====================

data class SyncBatch(
    val id: String? = null,
    val batchNumber: String,
    val quantity: Int = 0,
    val initialQuantity: Int = 0,
    val bestBeforeDate: Long? = null,
    val supplierName: String? = null,
    val notes: String? = null,
    val isActive: Boolean = true
)
