/*
 * Holds one employee as plain values, by default from source "pos", enabled online, with no
 * services and no POS employee id.
 */
package de.velnotix.shared.wawi

data class SyncEmployee(
    val id: String,
    val name: String,
    val color: String,
    val serviceIds: List<String> = emptyList(),
    val source: String = "pos",
    val onlineEnabled: Boolean = true,
    val posEmployeeId: Long? = null
)
