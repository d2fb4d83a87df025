package de.velnotix.shared.wawi

/** Gespiegelte Preisberechnungsregel. */
data class SyncBisCalcRule(
    val id: String,
    val name: String? = null,
    val priority: Any? = null,
    val isActive: Any? = null,
    val scope: String? = null,
    val scopeFilter: Any? = null,
    val calcMode: String? = null,
    val targetMarginPercent: Any? = null,
    val markupPercent: Any? = null,
    val markupFixed: Any? = null,
    val roundingMode: String? = null,
    val minSellingPrice: Any? = null,
    val maxSellingPrice: Any? = null,
    val minMarginPercent: Any? = null
)
