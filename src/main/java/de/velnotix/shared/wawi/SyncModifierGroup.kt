/*
 * Describes a modifier group's selection rules and options; defaults give minimum zero, maximum
 * one selection.
 */
package de.velnotix.shared.wawi

data class SyncModifierGroup(
    val id: String = "",
    val name: String = "",
    val type: String = "SINGLE_SELECT",
    val isRequired: Boolean = false,
    val minSelections: Int = 0,
    val maxSelections: Int = 1,
    val sortOrder: Int = 0,
    val options: List<SyncModifierOption>? = null
)
