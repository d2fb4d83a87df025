/*
 * Holds the result of starting OAuth; Gson reads authUrl from the JSON key auth_url, and success
 * defaults to false.
 */
package de.velnotix.shared.wawi

import com.google.gson.annotations.SerializedName

data class SumUpTtpOAuthStartResponse(val success: Boolean = false, @SerializedName("auth_url") val authUrl: String? = null, val code: String? = null, val message: String? = null)
