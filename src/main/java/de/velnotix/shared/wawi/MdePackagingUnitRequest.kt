package de.velnotix.shared.wawi

/**
 * Request data for a packaging unit. Every field is nullable and
 * defaults to `null`.
 */
data class MdePackagingUnitRequest(
    val name: String? = null,
    val quantityPerUnit: Double? = null,
    val ean: String? = null,
    val clientRequestId: String? = null,
    val allowDuplicate: Boolean? = null
)
