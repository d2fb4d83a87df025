/*
 * Saved view record for Gson, which fills isDefault from the JSON key is_default; every field may
 * be null.
 */
package de.velnotix.shared.wawi

import com.google.gson.annotations.SerializedName

data class SavedViewConfig(
    val id: String? = null,
    val name: String? = null,
    @SerializedName("is_default") val isDefault: Boolean? = null,
    val config: ViewConfigPayload? = null
)
