/*
 * Result of completing a stocktake; Gson reads the has_variances key into hasVariances, which
 * otherwise defaults to false.
 */
package de.velnotix.shared.wawi

import com.google.gson.annotations.SerializedName

data class StocktakeCompleteResponse(
    val success: Boolean,
    val status: String? = null,
    @SerializedName("has_variances") val hasVariances: Boolean = false,
    val error: String? = null,
)
