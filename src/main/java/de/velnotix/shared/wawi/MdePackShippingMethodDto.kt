/*
 * Describes a shipping method by id, with an optional name, code, carrier details, default package
 * kind and default carton type.
 */
package de.velnotix.shared.wawi

data class MdePackShippingMethodDto(
    val id: String = "",
    val name: String? = null,
    val code: String? = null,
    val carrier: String? = null,
    val carrierType: String? = null,
    val defaultPackageKind: String? = null,
    val defaultCartonTypeId: String? = null,
)
