/*
 * Carries one cash movement as an immutable value; only type, amount and movementDateTime are
 * required, currency defaults to EUR, and the rest default to null.
 */
package de.velnotix.shared.wawi

data class CashMovementSyncRequest(
    val deviceId: String? = null,
    val type: String,
    val amount: Double,
    val reason: String? = null,
    val reasonCategory: String? = null,
    val employeeName: String? = null,
    val movementDateTime: String,
    val closingId: String? = null,
    val tseTransactionNumber: String? = null,
    val tseSignature: String? = null,
    val currency: String = "EUR"
)
