/*
 * Address whose parts are all optional; toSingleLine formats them into one display line.
 */
package de.velnotix.shared.wawi

data class ScanToOrderDeliveryAddress(
    val street: String? = null,
    val postalCode: String? = null,
    val city: String? = null
) {
    /**
     * Drops null or blank parts, joins postal code and city with a space, then joins street and
     * that result with a comma. For example, street "Main 1", code "12345" and a blank city give
     * "Main 1, 12345".
     */
    fun toSingleLine(): String {
        val location = listOfNotNull(
            postalCode?.takeIf { it.isNotBlank() },
            city?.takeIf { it.isNotBlank() }
        ).joinToString(" ").takeIf { it.isNotBlank() }
        return listOfNotNull(
            street?.takeIf { it.isNotBlank() },
            location
        ).joinToString(", ")
    }
}
