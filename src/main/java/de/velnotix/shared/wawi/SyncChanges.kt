/*
 * Bundles the synchronization data for one exchange by entity kind, with every property nullable
 * and defaulting to null so that an instance can carry any subset of kinds.
 */
package de.velnotix.shared.wawi

/**
 * Six kinds use the SyncEntityChanges wrapper, six are plain lists, and settings, bisCalc,
 * remoteSettings and loyaltyProgram are single objects.
 */
data class SyncChanges(
    val articles: SyncEntityChanges<SyncArticle>? = null,
    val customers: SyncEntityChanges<SyncCustomer>? = null,
    val stock: List<SyncStockItem>? = null,
    val settings: SyncSettings? = null,
    val discounts: SyncEntityChanges<SyncDiscount>? = null,
    val promotions: SyncEntityChanges<SyncPromotion>? = null,
    val voucherTemplates: SyncEntityChanges<SyncVoucherTemplate>? = null,
    val vouchers: SyncEntityChanges<SyncVoucher>? = null,
    val favorites: List<SyncFavorite>? = null,
    val bisCalc: SyncBisCalcData? = null,
    val remoteSettings: SyncRemoteSettings? = null,
    val loyaltyProgram: SyncLoyaltyProgramBundle? = null,
    val loyaltyAccounts: List<SyncLoyaltyAccount>? = null,
    val customerGroups: List<SyncCustomerGroup>? = null,
    /** Server-Statusupdates für Reparaturen */
    val repairStatusUpdates: List<RepairStatusPullDto>? = null,
    /** Kategorien, die auf dem Server gelöscht wurden */
    val deletedCategories: List<String>? = null
)
