package de.velnotix.shared.wawi

/**
 * Payload für eine digitale Quittung
 *
 * saleId:        ID des Verkaufs
 * referralCode:  Benutzer-ReferralCode
 * receiptNumber: Optionale Quittungsnummer
 * receiptData:   JSON-Dict mit Quittungsdaten
 */
data class DigitalReceiptRequest(
    val saleId: String,
    val referralCode: String,
    val receiptNumber: String? = null,
    val receiptData: Map<String, Any>,
    val companyName: String? = null,
    val companyAddress: String? = null,
    val companyTaxId: String? = null,
    val totalAmount: Double = 0.0,
    val taxAmount: Double = 0.0,
    val paymentMethod: String? = null,
    val currency: String = "EUR",
    val cashierName: String? = null,
    val deviceId: String? = null,
    val tseData: Map<String, Any>? = null
)
