/*
 * Holds an EAN update result that is unsuccessful by default; the EAN, sync flag, error and
 * MdeEanConflict stay null unless set.
 */
package de.velnotix.shared.wawi

data class MdeEanUpdateResponse(
    val success: Boolean = false,
    val ean: String? = null,
    val jtlSynced: Boolean? = null,
    val error: String? = null,
    val conflict: MdeEanConflict? = null,
)
