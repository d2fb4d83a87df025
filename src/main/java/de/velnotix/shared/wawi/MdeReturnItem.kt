/*
 * One returned line: quantityExpected must be given, while received and approved counts default to
 * zero.
 */
package de.velnotix.shared.wawi

data class MdeReturnItem(
    val id: String,
    val sku: String?,
    val name: String?,
    val quantityExpected: Int,
    val quantityReceived: Int = 0,
    val quantityApproved: Int = 0,
    val conditionReceived: String? = null,
    val conditionNotes: String? = null,
    val reason: String? = null,
    val serialNumber: String? = null
)
