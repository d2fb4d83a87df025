package de.velnotix.shared.wawi

// ──────────────────── TSE-Daten-Update ────────────────────

/**
 * Aktuelle TSE-Geräte-Daten (Signaturzähler, Seriennummer, Client-ID,
 * QR-Code-Daten), die vom Client gemeldet werden.
 */
data class PosTseDataUpdateRequest(
    val signatureCounter: Long? = null,
    val serialNumber: String? = null,
    val clientId: String? = null,
    val qrCodeData: String? = null,
)
