package com.velnotix.wms.ui.articleinfo

import de.velnotix.shared.wawi.MdeArticleEan
import de.velnotix.shared.wawi.MdePackagingUnitInfo

/**
 * What an EAN edit applies to.
 *
 * - [Article]: the article-level EAN.
 * - [Packaging] / [NewPackaging]: an existing or a new packaging unit.
 * - [Additional] / [NewAdditional]: an existing or a new additional EAN.
 */
sealed interface EanEditTarget {
    data object Article : EanEditTarget
    /**
     * Data class, so two targets are equal when their wrapped units are equal.
     */
    data class Packaging(val unit: MdePackagingUnitInfo) : EanEditTarget
    data class Additional(val ean: MdeArticleEan) : EanEditTarget
    /**
     * Singletons: a new entry has no existing record to carry, unlike Packaging and Additional.
     */
    data object NewPackaging : EanEditTarget
    data object NewAdditional : EanEditTarget
}
