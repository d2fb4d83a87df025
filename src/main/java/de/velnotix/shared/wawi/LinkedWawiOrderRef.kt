/*
 * Points to a linked order by id and source, with an optional type.
 */
package de.velnotix.shared.wawi

data class LinkedWawiOrderRef(
    val id: String,
    val source: String,
    val type: String? = null
)
