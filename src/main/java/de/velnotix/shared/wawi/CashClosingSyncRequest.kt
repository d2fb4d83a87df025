/*
 * Holds one cash-closing report as plain values: money totals as Double, counts as Int, optional
 * per-category summary lists, free-form string maps for report and TSE data, and an optional PDF
 * carried as a Base64 string with its filename.
 */
package de.velnotix.shared.wawi

/**
 * Only closingDateTime must be passed; every other field falls back to 0.0, 0, null, "EUR" or
 * "z_bon". Nothing here derives one value from another, so the caller must keep totals consistent:
 * with actualCash 100.0 and expectedCash 95.0, difference still stays 0.0 unless it is set to 5.0
 * explicitly.
 */
data class CashClosingSyncRequest(
    val deviceId: String? = null,
    val deviceName: String? = null,
    val closingNumber: String? = null,
    val closingDateTime: String,
    val openingDateTime: String? = null,
    val openingAmount: Double = 0.0,
    val closingAmount: Double = 0.0,
    val cashRevenue: Double = 0.0,
    val cardRevenue: Double = 0.0,
    val otherRevenue: Double = 0.0,
    val totalRevenue: Double = 0.0,
    val totalTransactions: Int = 0,
    val totalRefunds: Int = 0,
    val refundAmount: Double = 0.0,
    val expectedCash: Double = 0.0,
    val actualCash: Double = 0.0,
    val difference: Double = 0.0,
    val cashWithdrawals: Double = 0.0,
    val cashDeposits: Double = 0.0,
    val depositReturnAmount: Double = 0.0,
    val depositReturnCount: Int = 0,
    val taxSummary: List<TaxSummaryItem>? = null,
    val paymentMethodSummary: List<PaymentMethodSummaryItem>? = null,
    val invoiceSaleSummary: List<PaymentMethodSummaryItem>? = null,
    val receivableSettlementSummary: List<PaymentMethodSummaryItem>? = null,
    val marginSchemeGross: Double = 0.0,
    val marginSchemeVat: Double = 0.0,
    val marginPurchaseSummary: List<PaymentMethodSummaryItem>? = null,
    val marginSoldSummary: List<PaymentMethodSummaryItem>? = null,
    val tipSummary: List<TipSummaryItem>? = null,
    val paymentTaxSummary: List<PaymentTaxSummaryItem>? = null,
    val denominations: List<DenominationItem>? = null,
    val reportData: Map<String, String>? = null,
    val tseData: Map<String, String>? = null,
    val cashierName: String? = null,
    val notes: String? = null,
    val currency: String = "EUR",
    val closureType: String = "z_bon",
    val pdfBase64: String? = null,
    val pdfFilename: String? = null
)
