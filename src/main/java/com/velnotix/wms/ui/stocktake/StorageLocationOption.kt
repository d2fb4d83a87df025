/*
 * Describes a selectable storage location that can be filtered by search text.
 */
package com.velnotix.wms.ui.stocktake

/**
 * Auswählbarer Lagerort für die Erfassung.
 */
data class StorageLocationOption(
    val code: String,
    val name: String?,
    val zone: String?
) {
    /**
     * A blank query matches every location; otherwise the trimmed text must appear, ignoring case,
     * in the code, name or zone, and a null name or zone never matches.
     */
    fun matches(query: String): Boolean {
        val q = query.trim()
        if (q.isEmpty()) return true
        return code.contains(q, ignoreCase = true) ||
            name?.contains(q, ignoreCase = true) == true ||
            zone?.contains(q, ignoreCase = true) == true
    }
}
