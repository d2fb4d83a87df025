/*
 * Groups changes for one sync push by kind; every list defaults to empty, so callers fill only the
 * kinds they send.
 */
package de.velnotix.shared.wawi

/**
 * Settings is the only field that is not a list: a nullable untyped map that defaults to null
 * instead of empty.
 */
data class SyncPushChanges(
    val sales: List<SyncSale> = emptyList(),
    val customers: List<SyncPushCustomer> = emptyList(),
    val stockMovements: List<SyncStockMovement> = emptyList(),
    val articles: List<SyncPushArticle> = emptyList(),
    val settings: Map<String, Any?>? = null,
    val discounts: List<SyncPushDiscount> = emptyList(),
    val promotions: List<SyncPushPromotion> = emptyList(),
    val vouchers: List<SyncPushVoucher> = emptyList(),
    val favorites: List<SyncPushFavorite> = emptyList(),
    val incomingInvoices: List<SyncPushIncomingInvoice> = emptyList(),
    val devicePurchases: List<SyncDevicePurchase> = emptyList(),
    val deletedCategories: List<SyncPushCategoryDelete> = emptyList()
)
