/*
 * Holds one user's profile. Only id and email are required; every other field has a default,
 * either null or a fixed value.
 */
package de.velnotix.shared.wawi

/**
 * By default the account is active and its email is unverified, with language "de" and timezone
 * "Europe/Berlin". Timestamps are kept as plain strings and are not parsed.
 */
data class WaWiUser(
    val id: String,
    val email: String,
    val displayName: String? = null,
    val firstName: String? = null,
    val lastName: String? = null,
    val companyName: String? = null,
    val phone: String? = null,
    val tenantId: String? = null,
    val stripeCustomerId: String? = null,
    val isActive: Boolean = true,
    val isEmailVerified: Boolean = false,
    val preferredLanguage: String = "de",
    val timezone: String = "Europe/Berlin",
    val lastLoginAt: String? = null,
    val createdAt: String? = null
)
