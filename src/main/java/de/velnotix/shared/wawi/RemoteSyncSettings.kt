/*
 * Groups sync options: an on/off switch, an interval in minutes, per-area sync, two-way and
 * read-only flags, and free-form string configuration.
 */
package de.velnotix.shared.wawi

/**
 * The defaults leave sync disabled at a 15-minute interval, with every area synced one way and
 * nothing read-only.
 */
data class RemoteSyncSettings(
    val enabled: Boolean = false,
    val syncIntervalMinutes: Int = 15,
    val syncArticles: Boolean = true,
    val syncCustomers: Boolean = true,
    val syncStock: Boolean = true,
    val syncSettings: Boolean = true,
    val bidirectionalArticles: Boolean = false,
    val bidirectionalCustomers: Boolean = false,
    val bidirectionalSettings: Boolean = false,
    val masterConfig: Map<String, String> = emptyMap(),
    val proposalMode: String? = null,
    val articlesReadOnly: Boolean = false,
    val customersReadOnly: Boolean = false,
    val crateAutomationEnabled: Boolean = true,
    val posReceivableSettlementAsRevenue: Boolean = false,
    val deviceName: String? = null
)
