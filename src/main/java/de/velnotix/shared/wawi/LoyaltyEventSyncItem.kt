package de.velnotix.shared.wawi

/**
 * Eintrag für die Event-Synchronisation.
 */
data class LoyaltyEventSyncItem(
    val id: String,
    val accountId: String,
    val eventType: String,
    val points: Int,
    val source: String = "POS",
    val referenceType: String? = null,
    val referenceId: String? = null,
    val reason: String? = null,
)
