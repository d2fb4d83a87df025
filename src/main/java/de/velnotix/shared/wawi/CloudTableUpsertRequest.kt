package de.velnotix.shared.wawi

import com.google.gson.annotations.SerializedName

/**
 * Stammdaten eines Tisches (Position, Größe, Deko-Icon...).
 */
data class CloudTableUpsertRequest(
    val id: String? = null,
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
    // Position + Groesse des Tisches im Grundriss
    @SerializedName("position_x") val positionX: Float = 0f,
    @SerializedName("position_y") val positionY: Float = 0f,
    val width: Float = 0f,
    val height: Float = 0f,
    val rotation: Float = 0f,
    // welches Deko-Icon der Tisch im Grundriss zeigt; null = keines
    @SerializedName("sprite_key") val spriteKey: String? = null,
)
