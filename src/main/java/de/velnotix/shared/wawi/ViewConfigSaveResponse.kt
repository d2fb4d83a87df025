/*
 * Reports whether a save succeeded, with the id or error text.
 */
package de.velnotix.shared.wawi

data class ViewConfigSaveResponse(val success: Boolean = false, val id: String? = null, val error: String? = null)
