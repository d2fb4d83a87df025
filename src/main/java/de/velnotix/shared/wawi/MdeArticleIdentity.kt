/*
 * Bundles an article's identifying fields, status, nested condition and expiry-requirement flag,
 * all nullable.
 */
package de.velnotix.shared.wawi

data class MdeArticleIdentity(
    val sku: String? = null,
    val name: String? = null,
    val ean: String? = null,
    val manufacturerSku: String? = null,
    val status: String? = null,
    val condition: MdeArticleCondition? = null,
    val requiresExpiry: Boolean? = null,
)
