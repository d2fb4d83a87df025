/*
 * Carries an upsert result: a success flag plus optional id, action and error.
 */
package de.velnotix.shared.wawi

data class CloudTableUpsertResponse(
    val success: Boolean,
    val id: String? = null,
    val action: String? = null,
    val error: String? = null
)
