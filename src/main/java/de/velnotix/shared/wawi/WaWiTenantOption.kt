/*
 * One tenant choice: a required tenantId with optional companyName and userId.
 */
package de.velnotix.shared.wawi

data class WaWiTenantOption(
    val tenantId: String,
    val companyName: String? = null,
    val userId: String? = null
)
