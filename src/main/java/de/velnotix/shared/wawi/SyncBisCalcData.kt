/*
 * Bundles optional settings with rule and article-config lists, both defaulting to empty.
 */
package de.velnotix.shared.wawi

data class SyncBisCalcData(
    val settings: SyncBisCalcSettings? = null,
    val rules: List<SyncBisCalcRule> = emptyList(),
    val articleConfigs: List<SyncBisCalcArticleConfig> = emptyList()
)
