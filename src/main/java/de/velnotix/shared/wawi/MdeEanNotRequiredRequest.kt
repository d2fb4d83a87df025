/*
 * Carries a single eanNotRequired flag, which has no default and must always be given.
 */
package de.velnotix.shared.wawi

data class MdeEanNotRequiredRequest(
    val eanNotRequired: Boolean
)
