package com.velnotix.wms.ui.articleinfo

import de.velnotix.shared.wawi.MdeArticleInfo
import de.velnotix.shared.wawi.MdeArticleMatch
import de.velnotix.shared.wawi.MdePackagingPreset

/**
 * Immutable screen state, changed through copy(). The defaults give an idle, empty screen with no
 * article, no matches and nothing loading. The pending-delete IDs are non-null only while a
 * confirmation is open. visibleSections holds ArticleInfoSections keys, and their list order is
 * the display order.
 */
data class ArticleInfoUiState(
    val scanInput: String = "",
    val loading: Boolean = false,
    val article: MdeArticleInfo? = null,
    val matches: List<MdeArticleMatch> = emptyList(),
    val errorMessage: String? = null,
    val infoMessage: String? = null,
    val eanEditTarget: EanEditTarget? = null,
    /** EAN-Text beim Anlegen/Bearbeiten eines EAN-Eintrags. */
    val eanEditValue: String = "",
    /** Bezeichnung beim Anlegen/Bearbeiten eines EAN-Eintrags. */
    val eanLabelValue: String = "",
    val packagingQuantityValue: String = "",
    val packagingPresets: List<MdePackagingPreset> = emptyList(),
    val eanSaving: Boolean = false,
    /** Meldung, wenn der Barcode beim Speichern schon einem anderen Artikel zugeordnet ist. */
    val eanConflictMessage: String? = null,
    /** ID des EAN-Eintrags, für den gerade eine Lösch-Bestätigung offen steht (sonst null). */
    val pendingDeleteEanId: String? = null,
    /** ID des Gebinde-Eintrags, für den gerade eine Lösch-Bestätigung offen steht (sonst null). Gleiches
     *  Muster wie [pendingDeleteEanId]. */
    val pendingDeletePackagingId: String? = null,
    val imageBusy: Boolean = false,
    /** Aktuelle Artikel-Info-Ansicht — bestimmt Reihenfolge und Sichtbarkeit der Sektionen. */
    val visibleSections: List<String> = ArticleInfoSections.DEFAULT_ORDER,
    /** Ob die Ansichts-Konfiguration angezeigt wird. */
    val showViewConfig: Boolean = false,
    val viewConfigSaving: Boolean = false,
)
