package de.velnotix.shared.wawi

import com.google.gson.annotations.SerializedName

/**
 * Table Models
 */
data class CloudTable(
    val id: String,
    @SerializedName("table_number") val tableNumber: String,
    @SerializedName("display_name") val displayName: String,
    @SerializedName("zone_name") val zoneName: String? = null,
    val capacity: Int = 4,
    @SerializedName("current_guests") val currentGuests: Int = 0,
    val status: String = "FREE",
    val shape: String = "RECTANGLE",
    val color: String = "#3B82F6",
    @SerializedName("sort_order") val sortOrder: Int = 0,
    @SerializedName("is_active") val isActive: Boolean = true,
    val notes: String? = null,
    @SerializedName("assigned_employee") val assignedEmployee: String? = null,
    @SerializedName("position_x") val positionX: Float? = null,
    @SerializedName("position_y") val positionY: Float? = null,
    val width: Float? = null,
    val height: Float? = null,
    val rotation: Float? = null,
    @SerializedName("sprite_key") val spriteKey: String? = null
)
