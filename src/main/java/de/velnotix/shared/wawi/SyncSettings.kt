/*
 * A data class of sync settings in which every field is nullable or has a default, so an instance
 * can be built from only some values.
 */
package de.velnotix.shared.wawi

/**
 * Only defaultCustomerGroupIsB2B is non-null, defaulting to false;
 * customerSelectionBeforeSaleEnabled stays nullable, so unset differs from false.
 */
data class SyncSettings(
    val company: Map<String, Any?>? = null,
    val categories: List<String>? = null,
    val taxRates: List<Double>? = null,
    val depositPresets: List<SyncDepositPreset>? = null,
    val defaultCustomerGroupKey: String? = null,
    val defaultCustomerGroupName: String? = null,
    val defaultCustomerGroupIsB2B: Boolean = false,
    val stornoStockRestoreMode: String? = null,
    val walkInCustomerGroupKey: String? = null,
    val customerSelectionBeforeSaleEnabled: Boolean? = null,
)
