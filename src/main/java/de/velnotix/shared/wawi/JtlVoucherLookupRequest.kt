/*
 * Request payload with one required code string and no other fields.
 */
package de.velnotix.shared.wawi

data class JtlVoucherLookupRequest(
    val code: String
)
