/*
 * The WaWi stand-in's in-memory data, loaded from ONE plain seed file (stubs/wawi-seed.json) at every start.
 * Field names follow the seed file. Shared helpers for all route files: barcode resolution, stock per lot and
 * location with a movement log, ids and timestamps.
 */
package de.velnotix.stubs.wawi

import com.google.gson.JsonObject
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.util.UUID

class Tenant(
    var id: String = "", var companyName: String = "",
    /** settings per category, e.g. "mde" -> {suppressSoftKeyboard, mhdYearsPast, ...} */
    var settings: MutableMap<String, MutableMap<String, Any?>> = mutableMapOf(),
    var stocktakeSettings: MutableMap<String, Any?> = mutableMapOf(),
    var pickSettings: MutableMap<String, Any?> = mutableMapOf(),
    var packSettings: MutableMap<String, Any?> = mutableMapOf(),
    var shortfallReasons: MutableList<MutableMap<String, Any?>> = mutableListOf(),
    var packagingPresets: MutableList<MutableMap<String, Any?>> = mutableListOf(),
    var pickTemplates: MutableList<MutableMap<String, Any?>> = mutableListOf(),
    var carriers: MutableList<MutableMap<String, Any?>> = mutableListOf(),
    var shippingMethods: MutableList<MutableMap<String, Any?>> = mutableListOf(),
    var packagingOptions: MutableList<MutableMap<String, Any?>> = mutableListOf(),
    var channels: MutableList<String> = mutableListOf(),
    /** module -> stored view config (ArticleInfo) */
    var viewConfigs: MutableMap<String, Any?> = mutableMapOf(),
)

class User(
    var id: String = "", var email: String = "", var password: String = "", var displayName: String? = null,
    var firstName: String? = null, var lastName: String? = null, var tenantIds: MutableList<String> = mutableListOf(),
    var isEmailVerified: Boolean = true, var isActive: Boolean = true, var googleIdToken: String? = null,
    var canEditEan: Boolean = true, var canEditImages: Boolean = true, var fcmToken: String? = null,
)

class Session(var accessToken: String = "", var refreshToken: String = "", var userId: String = "", var tenantId: String = "", var expiresAt: Long = 0)

class Device(
    var id: String = "", var tenantId: String = "", var androidId: String = "", var deviceName: String = "",
    var deviceModel: String? = null, var osVersion: String? = null, var appVersion: String? = null,
    var deviceType: String? = null, var deviceToken: String = "", var shortCode: String = "",
    var transitLocationName: String? = null, var fcmToken: String? = null, var status: String = "active",
)

class Warehouse(
    var id: String = "", var tenantId: String = "", var name: String = "", var code: String? = null,
    var isDefault: Boolean = false, var jtlWarehouseId: String? = null, var useStorageLocations: Boolean = false,
)

class StorageLocation(
    var id: String = "", var warehouseId: String = "", var code: String = "", var name: String? = null,
    var zone: String? = null, var isActive: Boolean = true,
)

class ArticleEan(var id: String = "", var ean: String = "", var label: String? = null, var sortOrder: Int = 0, var source: String? = "jtl")

class PackagingUnit(
    var id: String = "", var name: String = "", var shortName: String? = null, var quantityPerUnit: Double = 1.0,
    var ean: String? = null, var price: Double? = null, var isBaseUnit: Boolean = false,
)

class ArticleImage(var id: String = "", var url: String = "", var thumbnailUrl: String? = null, var isPrimary: Boolean = false, var sortOrder: Int = 0)

class Article(
    var id: String = "", var tenantId: String = "", var sku: String = "", var name: String = "",
    var manufacturerSku: String? = null, var status: String? = "active", var condition: String? = "new",
    /** the primary EAN; additionalEans hold the others */
    var ean: String? = null, var additionalEans: MutableList<ArticleEan> = mutableListOf(),
    var packagingUnits: MutableList<PackagingUnit> = mutableListOf(), var images: MutableList<ArticleImage> = mutableListOf(),
    var sellingPrice: Double? = null, var purchasePrice: Double? = null, var vatRate: Double? = 19.0,
    var specialPrice: Double? = null, var tierPrices: MutableList<MutableMap<String, Any?>> = mutableListOf(),
    var customerGroupPrices: MutableList<MutableMap<String, Any?>> = mutableListOf(),
    var requiresExpiry: Boolean = false, var requiresBatch: Boolean = false, var requiresSerial: Boolean = false,
    var serialNumberType: String? = null, var eanNotRequired: Boolean = false, var unitWeightKg: Double? = null,
    /** ordered from suppliers, not yet received (article info) */
    var orderedQuantity: Int = 0,
)

/** Stock of one lot at one place: locationCode null = warehouse without locations; batch/expiry null = untracked. */
class StockLot(
    var articleId: String = "", var warehouseId: String = "", var locationCode: String? = null,
    var batchNumber: String? = null, var expiryDate: String? = null, var quantity: Int = 0,
)

class SerialUnit(
    var articleId: String = "", var warehouseId: String = "", var locationCode: String? = null, var serialNumber: String = "",
    var batchNumber: String? = null, var expiryDate: String? = null,
)

/**
 * One stock booking. type: receipt, supplierReceipt, correction, transfer, pick, pack, packCorrection, writeOff, stocktake,
 * stockCount, return. ref groups the movements of one booking (receipt id, correction id, ...): the dashboard's "today"
 * counts distinct refs of receipt + supplierReceipt (and their quantity) and of correction.
 */
class Movement(
    var id: String = "", var tenantId: String = "", var type: String = "", var articleId: String = "", var warehouseId: String = "",
    var locationCode: String? = null, var batchNumber: String? = null, var expiryDate: String? = null,
    var delta: Int = 0, var ref: String? = null, var at: String = "",
)

class Party(
    var name: String? = null, var company: String? = null, var street: String? = null, var postalCode: String? = null,
    var city: String? = null, var country: String? = null, var email: String? = null, var phone: String? = null,
)

class OrderLine(
    var orderItemId: String = "", var articleId: String = "", var quantity: Int = 0,
    var nonCollectable: Boolean = false, var refersTo: String? = null, var name: String? = null,
)

class CustomerOrder(
    var id: String = "", var tenantId: String = "", var warehouseId: String = "", var orderNumber: String = "",
    var externalOrderNumber: String? = null, var channel: String? = null, var marketplace: String? = null,
    var customer: Party = Party(), var recipient: Party = Party(), var shippingMethodId: String? = null,
    var allowPartialShipment: Boolean = false,
    /** open -> picking -> picked -> packing -> shipped / partial */
    var status: String = "open", var createdAt: String = "", var lines: MutableList<OrderLine> = mutableListOf(),
    var cratesCount: Int = 0, var cratesName: String? = null,
)

class PickListItem(
    var itemId: String = "", var orderId: String = "", var orderItemId: String = "", var articleId: String = "",
    var quantityRequired: Int = 0, var quantityPicked: Int = 0, var shortfallQuantity: Int = 0, var shortfallReason: String? = null,
    /** what was picked where: {quantity, locationCode, batchNumber, expiryDate, serialNumbers} */
    var picks: MutableList<MutableMap<String, Any?>> = mutableListOf(),
)

class PickList(
    var id: String = "", var number: String = "", var warehouseId: String = "", var orderIds: MutableList<String> = mutableListOf(),
    var templateId: String? = null, var containerCode: String? = null, var priority: Int = 0,
    /** open / in_progress / completed */
    var status: String = "open", var lockDeviceId: String? = null, var createdAt: String = "", var startedAt: String? = null,
    var isPartialDelivery: Boolean = false, var items: MutableList<PickListItem> = mutableListOf(),
)

class Wave(
    var id: String = "", var waveNumber: String = "", var warehouseId: String = "", var status: String = "open",
    var containerCode: String? = null, var lockDeviceId: String? = null, var orderIds: MutableList<String> = mutableListOf(),
    var pickListIds: MutableList<String> = mutableListOf(), var createdAt: String = "", var startedAt: String? = null,
)

class SupplierOrderItem(
    var id: String = "", var articleId: String? = null, var sku: String? = null, var name: String? = null,
    var orderedQuantity: Int = 0, var receivedQuantity: Int = 0, var unitPrice: Double? = null, var mapped: Boolean = true,
)

class SupplierOrder(
    var id: String = "", var tenantId: String = "", var orderNumber: String = "", var supplierName: String? = null,
    var warehouseId: String = "", var status: String = "open", var orderDate: String? = null,
    var expectedDeliveryDate: String? = null, var notes: String? = null, var deliveryReferences: MutableList<String> = mutableListOf(),
    var items: MutableList<SupplierOrderItem> = mutableListOf(),
)

class ReturnItem(
    var id: String = "", var articleId: String? = null, var sku: String? = null, var name: String? = null,
    var quantityExpected: Int = 0, var quantityReceived: Int = 0, var quantityApproved: Int = 0,
    var conditionReceived: String? = null, var conditionNotes: String? = null, var reason: String? = null, var serialNumber: String? = null,
)

class ReturnCase(
    var id: String = "", var tenantId: String = "", var warehouseId: String = "", var returnNumber: String = "",
    var rmaNumber: String? = null, var returnType: String? = "return", var status: String = "open",
    var orderNumber: String? = null, var customerName: String? = null, var customerEmail: String? = null,
    var createdAt: String? = null, var notes: String? = null,
    /** stored photos: {id, fileName, imageType, returnItemId, description} */
    var photos: MutableList<MutableMap<String, Any?>> = mutableListOf(), var items: MutableList<ReturnItem> = mutableListOf(),
)

class StocktakeItem(
    var itemId: String = "", var articleId: String = "", var locationCode: String? = null, var zone: String? = null,
    var expectedQuantity: Int = 0, var countedQuantity: Int? = null, var secondCountQuantity: Int? = null,
    var batchNumber: String? = null, var expiryDate: String? = null, var serialNumbers: MutableList<String> = mutableListOf(),
    /** counted lots: {quantity, batchNumber, expiryDate} */
    var batches: MutableList<MutableMap<String, Any?>> = mutableListOf(), var status: String = "open",
)

class Stocktake(
    var id: String = "", var tenantId: String = "", var number: String = "", var type: String? = "full",
    /** planned / open / in_progress / completed */
    var status: String = "open", var countBasis: String? = "location", var articleSelection: String? = "all",
    var scheduledDate: String? = null, var dueDate: String? = null, var note: String? = null, var warehouseId: String = "",
    var usesStorageLocations: Boolean = true, var hasVariances: Boolean = false, var items: MutableList<StocktakeItem> = mutableListOf(),
)

class PrintJob(
    var id: String = "", var tenantId: String = "", var deviceId: String? = null, var documentType: String = "receipt",
    var copyNumber: Int = 1, var widthPx: Int = 0, var heightPx: Int = 0, var paperWidthMm: Int = 80,
    var payloadPngBase64: String = "", var status: String = "pending", var errorMessage: String? = null, var createdAt: String? = null,
)

/** Any other booking record (receipt, transfer, correction, goods receipt, shipment, pack session, ...), kept as JSON. */
class Record(var id: String = "", var tenantId: String = "", var type: String = "", var at: String = "", var data: JsonObject = JsonObject())

class StubState(
    /** Google sign-in client id; null = Google login is off (public/auth/google/status) */
    var googleClientId: String? = null,
    var tenants: MutableList<Tenant> = mutableListOf(),
    var users: MutableList<User> = mutableListOf(),
    var devices: MutableList<Device> = mutableListOf(),
    var warehouses: MutableList<Warehouse> = mutableListOf(),
    var storageLocations: MutableList<StorageLocation> = mutableListOf(),
    var articles: MutableList<Article> = mutableListOf(),
    var stock: MutableList<StockLot> = mutableListOf(),
    var serials: MutableList<SerialUnit> = mutableListOf(),
    var movements: MutableList<Movement> = mutableListOf(),
    var orders: MutableList<CustomerOrder> = mutableListOf(),
    var pickLists: MutableList<PickList> = mutableListOf(),
    var waves: MutableList<Wave> = mutableListOf(),
    var supplierOrders: MutableList<SupplierOrder> = mutableListOf(),
    var returns: MutableList<ReturnCase> = mutableListOf(),
    var stocktakes: MutableList<Stocktake> = mutableListOf(),
    var printJobs: MutableList<PrintJob> = mutableListOf(),
    var records: MutableList<Record> = mutableListOf(),
) {
    /** access token -> session */
    @Transient var sessions: MutableMap<String, Session> = mutableMapOf()
    /** idempotency store: see Call.once */
    @Transient var replies: MutableMap<String, Reply> = mutableMapOf()
    @Transient private var counter = 1000

    fun newId(prefix: String): String = "$prefix-${++counter}"
    fun token(): String = UUID.randomUUID().toString().replace("-", "")
    fun now(): String = Instant.now().toString()
    fun today(): String = LocalDate.now().toString()

    fun tenant(id: String): Tenant? = tenants.firstOrNull { it.id == id }
    fun warehouse(tenantId: String, id: String?): Warehouse? = warehouses.firstOrNull { it.tenantId == tenantId && it.id == id }
    /** The warehouse named by id (or null/blank: the tenant's default, else its first). */
    fun warehouseOrDefault(tenantId: String, id: String?): Warehouse? =
        if (!id.isNullOrBlank()) warehouse(tenantId, id)
        else warehouses.filter { it.tenantId == tenantId }.let { w -> w.firstOrNull { it.isDefault } ?: w.firstOrNull() }
    fun article(tenantId: String, id: String?): Article? = articles.firstOrNull { it.tenantId == tenantId && it.id == id }
    fun location(warehouseId: String, code: String?): StorageLocation? =
        storageLocations.firstOrNull { it.warehouseId == warehouseId && it.isActive && it.code.equals(code, ignoreCase = true) }

    /** A resolved scan: the article, and the packaging unit when a packaging EAN was scanned. */
    class Resolved(val article: Article, val unit: PackagingUnit?, val via: String) {
        val factor: Double get() = unit?.quantityPerUnit ?: 1.0
    }

    /**
     * Resolves a barcode: primary EAN, additional EAN, packaging-unit EAN, SKU, manufacturer SKU, article id.
     * A GTIN-14 with a leading 0 is also tried without it.
     */
    fun resolve(tenantId: String, barcode: String?): Resolved? {
        val raw = barcode?.trim().orEmpty()
        if (raw.isEmpty()) return null
        val codes = listOfNotNull(raw, raw.takeIf { it.length == 14 && it.startsWith("0") }?.substring(1))
        val mine = articles.filter { it.tenantId == tenantId }
        for (c in codes) {
            mine.firstOrNull { it.ean == c }?.let { return Resolved(it, null, "ean") }
            mine.firstOrNull { a -> a.additionalEans.any { it.ean == c } }?.let { return Resolved(it, null, "additional") }
            for (a in mine) a.packagingUnits.firstOrNull { it.ean == c }?.let { return Resolved(a, it, "packaging") }
        }
        mine.firstOrNull { it.sku.equals(raw, ignoreCase = true) }?.let { return Resolved(it, null, "sku") }
        mine.firstOrNull { it.manufacturerSku?.equals(raw, ignoreCase = true) == true }?.let { return Resolved(it, null, "manufacturerSku") }
        mine.firstOrNull { it.id == raw }?.let { return Resolved(it, null, "id") }
        return null
    }

    /** Lots of an article in a warehouse (optionally at one location), positive quantities only, FEFO order. */
    fun lots(articleId: String, warehouseId: String, locationCode: String? = null): List<StockLot> =
        stock.filter { it.articleId == articleId && it.warehouseId == warehouseId && it.quantity > 0 &&
            (locationCode == null || it.locationCode.equals(locationCode, ignoreCase = true)) }
            .sortedWith(compareBy<StockLot>({ it.expiryDate ?: "9999" }, { it.locationCode ?: "" }))

    fun stockOf(articleId: String, warehouseId: String, locationCode: String? = null): Int = lots(articleId, warehouseId, locationCode).sumOf { it.quantity }
    fun stockAll(articleId: String): Int = stock.filter { it.articleId == articleId }.sumOf { it.quantity }

    /**
     * Books delta (+ in, - out) on one lot at one place and logs a movement. Blank location/batch/expiry count as none.
     * Returns the lot's new quantity; a minus booking below zero throws IllegalStateException (callers check first).
     */
    fun book(tenantId: String, type: String, articleId: String, warehouseId: String, locationCode: String?, batchNumber: String?,
             expiryDate: String?, delta: Int, ref: String? = null): Int {
        val loc = locationCode?.takeIf { it.isNotBlank() }?.let { c -> location(warehouseId, c)?.code ?: c }
        val batch = batchNumber?.takeIf { it.isNotBlank() }
        val exp = expiryDate?.takeIf { it.isNotBlank() }
        val lot = stock.firstOrNull { it.articleId == articleId && it.warehouseId == warehouseId &&
            it.locationCode.equals(loc, ignoreCase = true) && it.batchNumber == batch && it.expiryDate == exp }
            ?: StockLot(articleId, warehouseId, loc, batch, exp, 0).also { stock += it }
        check(lot.quantity + delta >= 0) { "not enough stock" }
        lot.quantity += delta
        movements += Movement(newId("mv"), tenantId, type, articleId, warehouseId, loc, batch, exp, delta, ref, now())
        return lot.quantity
    }

    /** Takes qty out FEFO across the lots (at one location when given); returns what was taken per lot. */
    fun bookOutFefo(tenantId: String, type: String, articleId: String, warehouseId: String, locationCode: String?, qty: Int, ref: String? = null): List<Pair<StockLot, Int>> {
        var left = qty
        val taken = mutableListOf<Pair<StockLot, Int>>()
        for (lot in lots(articleId, warehouseId, locationCode)) {
            if (left <= 0) break
            val n = minOf(left, lot.quantity)
            book(tenantId, type, articleId, warehouseId, lot.locationCode, lot.batchNumber, lot.expiryDate, -n, ref)
            taken += lot to n; left -= n
        }
        return taken
    }

    fun movementsToday(tenantId: String, warehouseId: String, type: String): List<Movement> =
        movements.filter { it.tenantId == tenantId && it.warehouseId == warehouseId && it.type == type &&
            Instant.parse(it.at).atZone(java.time.ZoneId.systemDefault()).toLocalDate() == LocalDate.now() }

    companion object {
        /**
         * Loads the seed: system property wawi.seed, else stubs/wawi-seed.json from the working directory or a parent,
         * else /wawi-seed.json on the class path. Blank tenantIds are filled with the first tenant's id.
         */
        fun load(): StubState {
            val text = System.getProperty("wawi.seed")?.let { File(it).readText() }
                ?: generateSequence(File("").absoluteFile) { it.parentFile }.map { File(it, "stubs/wawi-seed.json") }.firstOrNull { it.isFile }?.readText()
                ?: StubState::class.java.getResource("/wawi-seed.json")?.readText()
                ?: error("stubs/wawi-seed.json not found (working directory ${File("").absolutePath})")
            val s = WaWiStubServer.GSON.fromJson(text, StubState::class.java)
            val t0 = s.tenants.firstOrNull()?.id ?: ""
            s.warehouses.filter { it.tenantId.isEmpty() }.forEach { it.tenantId = t0 }
            s.articles.filter { it.tenantId.isEmpty() }.forEach { it.tenantId = t0 }
            s.orders.filter { it.tenantId.isEmpty() }.forEach { it.tenantId = t0 }
            s.supplierOrders.filter { it.tenantId.isEmpty() }.forEach { it.tenantId = t0 }
            s.returns.filter { it.tenantId.isEmpty() }.forEach { it.tenantId = t0 }
            s.stocktakes.filter { it.tenantId.isEmpty() }.forEach { it.tenantId = t0 }
            s.printJobs.filter { it.tenantId.isEmpty() }.forEach { it.tenantId = t0 }
            return s
        }
    }
}
