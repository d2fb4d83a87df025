/*
 * Describes a named view whose fields are grouped into tabs.
 */
package de.velnotix.shared.wawi

data class ViewConfigPayload(
    val name: String? = null,
    val tabs: List<ViewConfigTab>? = null,
) {
    /**
     * Flattens all tabs' fields; null priority sorts as 0.0, ties keep tab order.
     */
    fun sections(): List<ViewConfigField> = (tabs ?: emptyList()).flatMap { it.fields ?: emptyList() }
        .sortedBy { it.priority ?: 0.0 }
}
