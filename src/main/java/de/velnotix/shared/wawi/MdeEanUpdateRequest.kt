/*
 * Carries a nullable EAN, with label, clientRequestId and allowDuplicate all optional and null by
 * default.
 */
package de.velnotix.shared.wawi

data class MdeEanUpdateRequest(
    val ean: String?,
    val label: String? = null,
    val clientRequestId: String? = null,
    val allowDuplicate: Boolean? = null,
)
