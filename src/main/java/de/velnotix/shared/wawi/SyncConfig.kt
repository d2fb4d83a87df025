package de.velnotix.shared.wawi

/**
 * Every field has a default, so a partial config still constructs. enabled defaults to null rather
 * than false, so unset stays distinguishable from explicitly disabled.
 */
data class SyncConfig(
    val enabled: Boolean? = null,
    val masterConfig: Map<String, String> = emptyMap(),
    val bidirectionalArticles: Boolean = false,
    val bidirectionalCustomers: Boolean = false,
    val bidirectionalSettings: Boolean = false,
    val syncIntervalMinutes: Int = 15,
    val articlesReadOnly: Boolean = false,
    val customersReadOnly: Boolean = false,
    // Leergut-/Gefaess-Automatik (CrateAutomation). Default true.
    val crateAutomationEnabled: Boolean = true,
    // Verrechnung Offener Posten als Umsatzerloes statt als Geldeingang
    // verbuchen. Default false.
    val posReceivableSettlementAsRevenue: Boolean = false,
    // Freier Anzeigename dieses Geraets, optional.
    val deviceName: String? = null,
)
