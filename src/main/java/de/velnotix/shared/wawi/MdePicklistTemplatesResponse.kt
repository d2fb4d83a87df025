/*
 * Pairs a success flag and optional error text with the picklist templates.
 */
package de.velnotix.shared.wawi

data class MdePicklistTemplatesResponse(
    val success: Boolean = false,
    val error: String? = null,
    val templates: List<MdePicklistTemplateDto> = emptyList(),
)
