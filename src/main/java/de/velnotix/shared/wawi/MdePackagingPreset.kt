/*
 * Describes a packaging preset whose short name and default quantity per unit may be null;
 * jtlLinked defaults to false.
 */
package de.velnotix.shared.wawi

data class MdePackagingPreset(
    val name: String = "",
    val shortName: String? = null,
    val defaultQuantityPerUnit: Double? = null,
    val jtlLinked: Boolean = false
)
