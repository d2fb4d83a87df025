/*
 * Describes a packaging option whose kind defaults to "box", with nullable dimensions and both
 * kilogram weights defaulting to zero.
 */
package de.velnotix.shared.wawi

data class MdePackPackagingOptionDto(
    val id: String = "",
    val code: String? = null,
    val name: String = "",
    val kind: String = "box",
    val length: Double? = null,
    val width: Double? = null,
    val height: Double? = null,
    val emptyWeightKg: Double = 0.0,
    val maxWeightKg: Double = 0.0
)
