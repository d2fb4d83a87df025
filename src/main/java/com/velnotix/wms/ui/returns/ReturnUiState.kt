/*
 * Holds one snapshot of the returns screen: step, scanned identifier, loaded return with its
 * editable lines, busy flags for search, booking and photo upload, and messages.
 */
package com.velnotix.wms.ui.returns

import de.velnotix.shared.wawi.MdeReturnDetail

/**
 * The defaults form the empty start state at IDENTIFY, with no return loaded.
 */
data class ReturnUiState(
    val step: ReturnStep = ReturnStep.IDENTIFY,
    val identifierInput: String = "",
    val searching: Boolean = false,
    val returnDetail: MdeReturnDetail? = null,
    val lines: List<ReturnLineEdit> = emptyList(),
    val booking: Boolean = false,
    val errorMessage: String? = null,
    val infoMessage: String? = null,
    val lastResultSuccess: Boolean? = null,
    val lastResultMessage: String? = null,
    /**
     * Anzahl der bereits hochgeladenen Retouren-Fotos.
     */
    val photoUploadCount: Int = 0,
    /**
     * True waehrend ein Retouren-Foto-Upload laeuft.
     */
    val uploadingPhoto: Boolean = false,
)
