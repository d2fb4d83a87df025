/*
 * Holds the result of an upsert as a success flag, with optional id, action and error text.
 */
package de.velnotix.shared.wawi

data class CloudTableOrderUpsertResponse(
    val success: Boolean,
    val id: String? = null,
    val action: String? = null,
    val error: String? = null,
)
