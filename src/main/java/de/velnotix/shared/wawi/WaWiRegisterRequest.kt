/*
 * Account signup payload: email, password and displayName are required, while every contact,
 * address and company field is optional.
 */
package de.velnotix.shared.wawi

/**
 * Unset fields fall back to country "DE", preferredLanguage "de" and from "pos", so callers only
 * pass values that differ.
 */
data class WaWiRegisterRequest(
    val email: String,
    val password: String,
    val displayName: String,
    val firstName: String? = null,
    val lastName: String? = null,
    val companyName: String? = null,
    val phone: String? = null,
    val street: String? = null,
    val city: String? = null,
    val postalCode: String? = null,
    val country: String? = "DE",
    val vatId: String? = null,
    val preferredLanguage: String = "de",
    // Label that marks the account as a POS-originated signup.
    val from: String = "pos"
)
