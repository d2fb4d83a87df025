/*
 * Holds an EAN-not-required result: success defaults to false, and eanNotRequired and error stay
 * null unless set.
 */
package de.velnotix.shared.wawi

data class MdeEanNotRequiredResponse(
    val success: Boolean = false,
    val eanNotRequired: Boolean? = null,
    val error: String? = null,
)
