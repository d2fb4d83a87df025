/*
 * Holds one return's summary; all fields have defaults, so Kotlin also generates a no-argument
 * constructor.
 */
package de.velnotix.shared.wawi

data class MdeDashboardReturn(
    val returnId: String = "",
    val returnNumber: String? = null,
    val customerName: String? = null,
    val orderNumber: String? = null,
    val status: String? = null,
    val expectedQuantity: Int = 0,
    val itemCount: Int = 0
)
