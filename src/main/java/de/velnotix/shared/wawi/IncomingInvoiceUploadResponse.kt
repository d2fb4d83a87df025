/*
 * Holds the reply to an incoming invoice upload: success flag, status, reference, error details
 * and optional cent amounts.
 */
package de.velnotix.shared.wawi

import com.google.gson.annotations.SerializedName

data class IncomingInvoiceUploadResponse(
    val success: Boolean = false,
    val status: String? = null,
    val ref: String? = null,
    val message: String? = null,
    val error: String? = null,
    val code: String? = null,
    @SerializedName("balance_cents")
    val balanceCents: Int? = null,
    @SerializedName("required_cents")
    val requiredCents: Int? = null
)
