/* WaWi stand-in: warehouses, warehouse status, storage locations, dashboard, article lookup by barcode. */
package de.velnotix.stubs.wawi

object WarehouseRoutes : Routes {
    private val OPEN_STOCKTAKE = setOf("planned", "open", "in_progress")
    private val OPEN_RETURN = setOf("open", "announced", "in_progress")
    private val OPEN_SUPPLIER_ORDER = setOf("open", "partially_received")
    private val OPEN_PICKLIST = setOf("open", "in_progress")

    override fun register(server: WaWiStubServer) {
        server.route("GET", "mde/warehouses") { c ->
            ok("warehouses" to c.state.warehouses.filter { it.tenantId == c.tenantId }.map {
                linkedMapOf("id" to it.id, "name" to it.name, "code" to it.code, "isDefault" to it.isDefault,
                    "jtlWarehouseId" to it.jtlWarehouseId, "useStorageLocations" to it.useStorageLocations)
            }, "error" to null)
        }
        server.route("GET", "warehouses/status") { c ->
            val all = c.state.warehouses.filter { it.tenantId == c.tenantId }
            val w = c.state.warehouseOrDefault(c.tenantId, c.query("warehouseId"))
            Reply(200, linkedMapOf("useStorageLocations" to (w?.useStorageLocations ?: false),
                "storageLocationCount" to c.state.storageLocations.count { it.warehouseId == w?.id && it.isActive },
                "hasWarehouses" to all.isNotEmpty(), "warehouseCount" to all.size))
        }
        server.route("GET", "storage-locations") { c ->
            val mine = c.state.warehouses.filter { it.tenantId == c.tenantId }.associateBy { it.id }
            val wid = c.query("warehouseId")
            val search = c.query("search")?.trim()
            val active = when (c.query("isActive")) { "1", "true" -> true; "0", "false" -> false; else -> null }
            val limit = (c.query("limit") ?: c.query("pageSize"))?.toIntOrNull() ?: 200
            val offset = c.query("offset")?.toIntOrNull() ?: ((c.query("page")?.toIntOrNull() ?: 0) * limit)
            val list = c.state.storageLocations.filter { l ->
                l.warehouseId in mine && (wid == null || l.warehouseId == wid) && (active == null || l.isActive == active) &&
                    (search.isNullOrEmpty() || listOfNotNull(l.code, l.name, l.zone).any { it.contains(search, ignoreCase = true) })
            }.sortedBy { it.code }.drop(offset).take(limit)
            Reply(200, mapOf("storageLocations" to list.map {
                linkedMapOf("id" to it.id, "code" to it.code, "name" to it.name, "zone" to it.zone, "warehouseId" to it.warehouseId,
                    "warehouseName" to mine[it.warehouseId]?.name, "isActive" to it.isActive)
            }))
        }
        server.route("GET", "mde/dashboard") { c -> dashboard(c) }
        server.route("GET", "mde/article/by-barcode/{barcode}") { c -> lookup(c) }
    }

    private fun dashboard(c: Call): Reply {
        val s = c.state
        val w = s.warehouseOrDefault(c.tenantId, c.query("warehouseId")) ?: return fail("Lager nicht gefunden")
        val stocktakes = s.stocktakes.filter { it.tenantId == c.tenantId && it.warehouseId == w.id && it.status in OPEN_STOCKTAKE }
        val returns = s.returns.filter { it.tenantId == c.tenantId && (it.warehouseId.isEmpty() || it.warehouseId == w.id) && it.status in OPEN_RETURN }
        val receipts = s.movementsToday(c.tenantId, w.id, "receipt") + s.movementsToday(c.tenantId, w.id, "supplierReceipt")
        return ok(
            "openStocktakes" to mapOf("count" to stocktakes.size, "items" to stocktakes.map { t ->
                linkedMapOf("stocktakeId" to t.id, "stocktakeNumber" to t.number, "type" to t.type, "status" to t.status,
                    "countBasis" to t.countBasis, "totalItems" to t.items.size, "countedItems" to t.items.count { it.countedQuantity != null },
                    "dueDate" to t.dueDate, "warehouseName" to w.name)
            }),
            "openReturns" to mapOf("count" to returns.size, "items" to returns.map { r ->
                linkedMapOf("returnId" to r.id, "returnNumber" to r.returnNumber, "customerName" to r.customerName,
                    "orderNumber" to r.orderNumber, "status" to r.status, "expectedQuantity" to r.items.sumOf { it.quantityExpected },
                    "itemCount" to r.items.size)
            }),
            "openSupplierOrders" to mapOf("count" to s.supplierOrders.count { it.tenantId == c.tenantId && it.warehouseId == w.id && it.status in OPEN_SUPPLIER_ORDER }),
            "openPicklists" to mapOf("count" to s.pickLists.count { it.warehouseId == w.id && it.status in OPEN_PICKLIST }),
            "today" to linkedMapOf(
                "receipts" to receipts.mapNotNull { it.ref }.distinct().size,
                "receiptQuantity" to receipts.sumOf { it.delta },
                "corrections" to s.movementsToday(c.tenantId, w.id, "correction").mapNotNull { it.ref }.distinct().size,
            ),
        )
    }

    /** MdeArticleLookup: a packaging EAN gives the base article with the unit's factor (quantityPerUnit, resolvedFromBom). */
    private fun lookup(c: Call): Reply {
        val s = c.state
        val code = c.path("barcode")
        val r = s.resolve(c.tenantId, code) ?: return fail("Artikel nicht gefunden: $code", "article" to null)
        val a = r.article
        val w = s.warehouseOrDefault(c.tenantId, c.query("warehouseId"))
        val lots = if (w == null) emptyList() else s.lots(a.id, w.id)
        val tracked = a.requiresBatch || a.requiresExpiry
        val article = linkedMapOf(
            "articleId" to a.id, "articleNumber" to a.sku, "name" to a.name,
            "price" to (r.unit?.price ?: a.sellingPrice?.let { it * r.factor }), "ean" to a.ean, "stock" to s.stockAll(a.id), "barcode" to code,
            "requiresExpiry" to a.requiresExpiry, "requiresBatch" to a.requiresBatch, "requiresSerial" to a.requiresSerial,
            "serialNumberType" to a.serialNumberType, "eanNotRequired" to a.eanNotRequired,
            "batches" to (if (!tracked) emptyList() else lots.map {
                linkedMapOf("batchNumber" to it.batchNumber, "storageLocationCode" to it.locationCode, "expiryDate" to (it.expiryDate ?: ""), "quantity" to it.quantity)
            }),
            "serials" to s.serials.filter { it.articleId == a.id && it.warehouseId == w?.id }.map { mapOf("serialNumber" to it.serialNumber) },
            "warehouseStock" to lots.sumOf { it.quantity },
            "warehouseBatches" to (if (!tracked) emptyList() else lots.groupBy { it.batchNumber to it.expiryDate }.map { (k, v) ->
                linkedMapOf("batchNumber" to k.first, "expiryDate" to k.second, "quantity" to v.sumOf { it.quantity })
            }),
            "warehouseLocations" to lots.filter { it.locationCode != null }.groupBy { it.locationCode!! }.map { (code, v) ->
                linkedMapOf("code" to code, "name" to w?.let { s.location(it.id, code)?.name }, "quantity" to v.sumOf { it.quantity })
            },
            "quantityPerUnit" to r.unit?.quantityPerUnit,
            "resolvedFromBom" to r.unit?.let { linkedMapOf("componentSku" to a.sku, "componentName" to a.name, "quantityPerUnit" to it.quantityPerUnit) },
        )
        return ok("article" to article, "error" to null)
    }
}
