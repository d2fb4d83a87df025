package de.velnotix.shared.wawi

/** Gespiegelte Preisberechnungs-Einstellung. */
data class SyncBisCalcSettings(
    val id: String? = null,
    val globalEnabled: Any? = null,
    val defaultCalcMode: String? = null,
    val defaultTargetMarginPercent: Any? = null,
    val defaultMarkupPercent: Any? = null,
    val defaultMarkupFixed: Any? = null,
    val defaultRoundingMode: String? = null,
    val autoRecalcOnEkChange: Any? = null,
    val neverBelowEk: Any? = null,
    val maxChangePercent: Any? = null,
    val requireApprovalAbovePercent: Any? = null,
    val excludedCategories: Any? = null,
    val excludedBrands: Any? = null
)
