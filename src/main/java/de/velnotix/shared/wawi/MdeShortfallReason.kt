/*
 * Describes one shortfall reason with key, group, labels and flags; every field has a default, so
 * an instance can be built with no arguments.
 */
package de.velnotix.shared.wawi

data class MdeShortfallReason(
    val key: String = "",
    val group: String = "",
    val groupLabel: String = "",
    val label: String = "",
    val customerLabel: String? = null,
    val restockable: Boolean = false,
    val internalOnly: Boolean = false,
)
