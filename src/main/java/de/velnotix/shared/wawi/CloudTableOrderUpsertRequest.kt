/*
 * Carries the data for an upsert of a table order, serialized with Gson, where each
 * @SerializedName maps a property to its snake_case JSON key. Unset fields default to status
 * "OPEN", zero guests, no items and zero amounts.
 */
package de.velnotix.shared.wawi

import com.google.gson.annotations.SerializedName

/**
 * The amounts are stored exactly as the caller passes them; totalGross is not computed from
 * subtotalGross and discountAmount.
 */
data class CloudTableOrderUpsertRequest(
    val id: String? = null,
    @SerializedName("table_cloud_id") val tableCloudId: String,
    @SerializedName("order_number") val orderNumber: String,
    val status: String = "OPEN",
    @SerializedName("guest_count") val guestCount: Int = 0,
    @SerializedName("employee_name") val employeeName: String? = null,
    val items: List<CloudOrderItem> = emptyList(),
    @SerializedName("subtotal_gross") val subtotalGross: Double = 0.0,
    @SerializedName("discount_amount") val discountAmount: Double = 0.0,
    @SerializedName("total_gross") val totalGross: Double = 0.0,
    val notes: String? = null,
)
