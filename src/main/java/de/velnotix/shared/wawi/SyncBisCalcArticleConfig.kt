/*
 * Carries one config record keyed by a required id, with every other field nullable and defaulting
 * to null.
 */
package de.velnotix.shared.wawi

/**
 * Fields typed Any? accept values of any runtime type, so readers must check the type before
 * treating them as numbers or flags.
 */
data class SyncBisCalcArticleConfig(
    val id: String,
    val articleId: String? = null,
    val isEnabled: Any? = null,
    val calcMode: String? = null,
    val targetMarginPercent: Any? = null,
    val markupPercent: Any? = null,
    val markupFixed: Any? = null,
    val roundingMode: String? = null,
    val minSellingPrice: Any? = null,
    val maxSellingPrice: Any? = null,
    val minMarginPercent: Any? = null,
    val priceLocked: Any? = null,
    val lockReason: String? = null,
    val lastCalculatedAt: String? = null,
    val lastCalculatedPrice: Any? = null
)
