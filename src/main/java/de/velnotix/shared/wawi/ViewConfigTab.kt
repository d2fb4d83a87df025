/*
 * Groups a tab's label, icon and system flag with its fields.
 */
package de.velnotix.shared.wawi

data class ViewConfigTab(
    val id: String? = null,
    val label: String? = null,
    val icon: String? = null,
    val isSystem: Boolean? = null,
    val fields: List<ViewConfigField>? = null,
)
