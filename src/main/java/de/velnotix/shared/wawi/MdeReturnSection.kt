/*
 * Holds a count and a list of return entries, defaulting to zero and empty; the count is stored
 * separately, not computed from the list.
 */
package de.velnotix.shared.wawi

data class MdeReturnSection(
    val count: Int = 0,
    val items: List<MdeDashboardReturn> = emptyList(),
)
