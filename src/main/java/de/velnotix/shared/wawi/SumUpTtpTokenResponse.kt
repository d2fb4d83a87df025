/*
 * Holds the token status; Gson maps access_token, expires_at and expires_in_seconds to camelCase
 * fields, all nullable, and connected defaults to false.
 */
package de.velnotix.shared.wawi

import com.google.gson.annotations.SerializedName

data class SumUpTtpTokenResponse(val connected: Boolean = false, @SerializedName("access_token") val accessToken: String? = null, @SerializedName("expires_at") val expiresAt: String? = null, @SerializedName("expires_in_seconds") val expiresInSeconds: Long? = null, val code: String? = null, val message: String? = null)
