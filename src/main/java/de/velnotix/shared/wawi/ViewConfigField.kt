/*
 * Holds one field's id, visibility and sort priority within a tab.
 */
package de.velnotix.shared.wawi

data class ViewConfigField(val id: String? = null, val visible: Boolean? = null, val priority: Double? = null)
