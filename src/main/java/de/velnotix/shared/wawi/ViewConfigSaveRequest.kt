/*
 * Asks to store a view config, marked as default unless told otherwise.
 */
package de.velnotix.shared.wawi

data class ViewConfigSaveRequest(
    val name: String,
    val config: ViewConfigPayload,
    val isDefault: Boolean = true,
    val id: String? = null,
)
