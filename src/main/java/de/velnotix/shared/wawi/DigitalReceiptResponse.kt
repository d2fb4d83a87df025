package de.velnotix.shared.wawi

/**
 * Antwort auf eine digitale Quittung
 *
 * success:     Erfolg der Anfrage
 * id:          Quittungs-ID
 * publicUrl:   Öffentliche Quittungs-URL
 * receiptUrl:  Quittungs-URL
 * publicToken: Öffentlicher Quittungs-Token
 * message:     Optionale Nachricht
 */
data class DigitalReceiptResponse(
    val success: Boolean,
    val id: String? = null,
    val publicUrl: String? = null,
    val receiptUrl: String? = null,
    val publicToken: String? = null,
    val message: String? = null
)
