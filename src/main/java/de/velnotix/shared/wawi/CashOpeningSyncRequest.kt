package de.velnotix.shared.wawi

// Kassenöffnung
data class CashOpeningSyncRequest(
    val deviceId: String? = null,
    val deviceName: String? = null,
    val openingNumber: String? = null,
    val openingDateTime: String,
    val openingAmount: Double = 0.0,
    val cashierName: String? = null,
    val notes: String? = null,
    val denominations: List<DenominationItem>? = null,
    val currency: String = "EUR",
    val pdfBase64: String? = null,
    val pdfFilename: String? = null
)
