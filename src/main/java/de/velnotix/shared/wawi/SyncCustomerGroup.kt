/*
 * Immutable customer-group value whose properties all have defaults, so it can be built with no
 * arguments.
 */
package de.velnotix.shared.wawi

/**
 * A group built without arguments is active, not the default, and has source "manual".
 */
data class SyncCustomerGroup(
    val groupKey: String = "",
    val name: String = "",
    val description: String? = null,
    val isDefault: Boolean = false,
    val isActive: Boolean = true,
    val sortOrder: Int = 0,
    val source: String = "manual",
    val isB2B: Boolean = false,
    val showPricesNet: Boolean = false,
    val showInPosCustomerCreation: Boolean = false,
)
