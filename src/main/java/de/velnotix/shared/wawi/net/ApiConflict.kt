/*
 * Conflict details taken from an error body's conflict block; blank or missing fields stay null.
 */
package de.velnotix.shared.wawi.net

data class ApiConflict(
    val sku: String?,
    val name: String?,
    val source: String? = null,
    val packagingName: String? = null,
)
