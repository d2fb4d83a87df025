/*
 * Holds recipient address and contact data; every field is a nullable string defaulting to null,
 * so any may be absent.
 */
package de.velnotix.shared.wawi

data class MdePackRecipient(
    val name: String? = null,
    val company: String? = null,
    val street: String? = null,
    val houseNumber: String? = null,
    val postalCode: String? = null,
    val city: String? = null,
    val countryCode: String? = null,
    val phone: String? = null,
    val email: String? = null,
)
