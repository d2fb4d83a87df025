/*
 * WaWi stand-in: picking (pick lists, pickable orders, templates), waves, stocktakes and the free stock count.
 *
 * Pick lists hold one item per order line. A list (or wave) is locked by the device (X-Device-Token, else the user)
 * that starts it; another holder gets 409. A pick books the stock out (FEFO at the given place) and raises the item's
 * picked quantity; the list completes when every item is picked. A wave owns one pick list per order; a wave pick is a
 * delta spread over the orders in wave order; completing the wave reports the fully picked orders as ready for packing.
 * Stocktake counts are stored per item; completing sets the stock at each counted place to the count. The free count
 * sets the stock of one article at one place at once.
 */
package de.velnotix.stubs.wawi

import com.google.gson.JsonElement

/**
 * Every route reads and changes the in-memory state reached through c.state, so the lists, waves,
 * orders and stock written by one call are what the next call sees. Pick-item, location-empty,
 * wave pick and free-count posts run inside c.once, keyed by clientRequestId or requestId. Picks
 * take stock out through take, which books negative amounts first from lots matching place, batch
 * and expiry and then from the other lots. Counts go through setStock, which books out what lies
 * at the place before booking in the counted lots. For lists and waves, start, pick and complete
 * calls first pass lock, which compares the stored holder with the device id or "user:" plus the
 * session user id.
 */
object PickRoutes : Routes {
    private val OPEN = setOf("open", "in_progress")
    private val OPEN_STOCKTAKE = setOf("planned", "open", "in_progress")

    override fun register(server: WaWiStubServer) {
        // ---- pick lists ----
        server.route("GET", "mde/picking/lists") { c ->
            val w = wh(c) ?: return@route fail("Lager nicht gefunden")
            val inWaves = c.state.waves.flatMap { it.pickListIds }.toSet()
            ok("lists" to c.state.pickLists.filter { it.warehouseId == w.id && it.status in OPEN && it.id !in inWaves && tenantOf(c, it) }
                .map { listDto(c, it) })
        }
        server.route("GET", "mde/pickable-orders") { c ->
            val w = wh(c) ?: return@route fail("Lager nicht gefunden")
            ok("orders" to pickable(c, w.id).map {
                linkedMapOf("orderId" to it.id, "orderNumber" to it.orderNumber, "customerName" to (it.customer.name ?: it.customer.company ?: ""),
                    "city" to (it.recipient.city ?: ""), "postalCode" to (it.recipient.postalCode ?: ""),
                    "marketplace" to (it.marketplace ?: it.channel ?: "manual"), "itemCount" to it.lines.size)
            })
        }
        server.route("GET", "mde/picking/templates") { c ->
            val w = wh(c) ?: return@route fail("Lager nicht gefunden")
            ok("templates" to (c.state.tenant(c.tenantId)?.pickTemplates ?: mutableListOf()).map { t ->
                linkedMapOf("id" to t["id"], "name" to t["name"], "color" to (t["color"] ?: "blue"), "sortOrder" to t["sortOrder"],
                    "maxOrders" to t["maxOrders"], "matchingOrderCount" to pickable(c, w.id).count { matches(t, it) })
            })
        }
        server.route("POST", "mde/picking/lists") { c -> createList(c) }
        server.route("POST", "mde/pick-lists") { c -> createForOrder(c) }
        server.route("POST", "mde/picking/lists/{id}/start") { c ->
            val pl = pickList(c) ?: return@route fail("Kommissionierliste nicht gefunden")
            lock(c, pl.lockDeviceId, "Liste")?.let { return@route it }
            pl.lockDeviceId = holder(c); pl.status = "in_progress"; pl.startedAt = pl.startedAt ?: c.state.now()
            ok("completed" to false)
        }
        server.route("GET", "mde/picking/lists/{id}/items") { c ->
            val pl = pickList(c) ?: return@route fail("Kommissionierliste nicht gefunden")
            val ps = c.state.tenant(c.tenantId)?.pickSettings ?: mutableMapOf()
            ok("pickListNumber" to pl.number, "orderNumber" to pl.orderIds.mapNotNull { order(c, it)?.orderNumber }.joinToString(", "),
                "status" to pl.status, "expirySelectionMode" to (ps["expirySelectionMode"] ?: "ask"),
                "requireLocationScan" to (ps["requireLocationScan"] ?: false),
                "usesStorageLocations" to (c.state.warehouse(c.tenantId, pl.warehouseId)?.useStorageLocations ?: false),
                "confirmSingleExpiry" to (ps["confirmSingleExpiry"] ?: false), "quantityPrefill" to (ps["quantityPrefill"] ?: "full"),
                "confirmScan" to (ps["confirmScan"] ?: true), "quantityEntry" to (ps["quantityEntry"] ?: false),
                "items" to pl.items.map { itemDto(c, pl, it) })
        }
        server.route("POST", "mde/picking/lists/{id}/pick-item") { c ->
            val pl = pickList(c) ?: return@route fail("Kommissionierliste nicht gefunden")
            c.once(c.str("clientRequestId", "requestId")) { pickItem(c, pl) }
        }
        server.route("POST", "mde/picking/lists/{id}/complete") { c ->
            val pl = pickList(c) ?: return@route fail("Kommissionierliste nicht gefunden")
            lock(c, pl.lockDeviceId, "Liste")?.let { return@route it }
            close(c, pl); ok("completed" to true)
        }
        server.route("POST", "mde/picking/lists/{id}/location-empty") { c ->
            val pl = pickList(c) ?: return@route fail("Kommissionierliste nicht gefunden")
            c.once(c.str("clientRequestId", "requestId")) { locationEmpty(c, pl) }
        }

        // ---- waves ----
        server.route("GET", "mde/waves") { c ->
            val w = wh(c) ?: return@route fail("Lager nicht gefunden")
            ok("waves" to c.state.waves.filter { it.warehouseId == w.id && it.status in OPEN }.map { wv ->
                val rows = waveRows(c, wv)
                linkedMapOf("id" to wv.id, "waveNumber" to wv.waveNumber, "status" to wv.status, "containerCode" to wv.containerCode,
                    "orderCount" to wv.orderIds.size, "positionCount" to rows.size,
                    "openPositionCount" to rows.count { (_, its) -> its.any { it.quantityPicked < it.quantityRequired } },
                    "totalUnits" to rows.values.flatten().sumOf { it.quantityRequired }, "pickedUnits" to rows.values.flatten().sumOf { it.quantityPicked },
                    "lockedByOther" to lockedByOther(c, wv.lockDeviceId), "lockedByDeviceName" to deviceName(c, wv.lockDeviceId),
                    "createdAt" to wv.createdAt, "startedAt" to wv.startedAt)
            })
        }
        server.route("POST", "mde/waves") { c -> createWave(c) }
        server.route("POST", "mde/waves/{id}/start") { c ->
            val wv = wave(c) ?: return@route fail("Welle nicht gefunden")
            lock(c, wv.lockDeviceId, "Welle")?.let { return@route it }
            wv.lockDeviceId = holder(c); wv.status = "in_progress"; wv.startedAt = wv.startedAt ?: c.state.now()
            ok()
        }
        server.route("GET", "mde/waves/{id}/items") { c ->
            val wv = wave(c) ?: return@route fail("Welle nicht gefunden")
            val rows = waveRows(c, wv)
            val all = rows.values.flatten()
            ok("waveNumber" to wv.waveNumber, "waveStatus" to wv.status, "containerCode" to wv.containerCode, "orderCount" to wv.orderIds.size,
                "positionCount" to rows.size, "openPositionCount" to rows.count { (_, its) -> its.any { it.quantityPicked < it.quantityRequired } },
                "totalUnits" to all.sumOf { it.quantityRequired }, "pickedUnits" to all.sumOf { it.quantityPicked },
                "items" to rows.map { (aid, its) -> waveItemDto(c, wv, aid, its) })
        }
        server.route("POST", "mde/waves/{id}/pick-item") { c ->
            val wv = wave(c) ?: return@route fail("Welle nicht gefunden")
            c.once(c.str("clientRequestId", "requestId")) { wavePick(c, wv) }
        }
        server.route("POST", "mde/waves/{id}/complete") { c ->
            val wv = wave(c) ?: return@route fail("Welle nicht gefunden")
            lock(c, wv.lockDeviceId, "Welle")?.let { return@route it }
            val ready = mutableListOf<String>()
            for (pl in wv.pickListIds.mapNotNull { id -> c.state.pickLists.firstOrNull { it.id == id } }) {
                if (pl.items.all { it.quantityPicked >= it.quantityRequired }) {
                    close(c, pl); ready += pl.orderIds.mapNotNull { order(c, it)?.orderNumber }
                } else { pl.lockDeviceId = null; pl.status = "open" }
            }
            wv.status = "completed"; wv.lockDeviceId = null
            ok("message" to "${ready.size} Auftrag/Aufträge bereit", "waveStatus" to wv.status, "readyForPacking" to ready)
        }

        // ---- stocktakes ----
        server.route("GET", "mde/stocktakes/open") { c ->
            val wid = c.query("warehouseId")
            val st = c.state.tenant(c.tenantId)?.stocktakeSettings ?: mutableMapOf()
            ok("stocktakes" to c.state.stocktakes.filter { it.tenantId == c.tenantId && it.status in OPEN_STOCKTAKE && (wid == null || it.warehouseId == wid) }
                .map { t ->
                    linkedMapOf("stocktakeId" to t.id, "stocktakeNumber" to t.number, "type" to t.type, "status" to t.status,
                        "countBasis" to t.countBasis, "articleSelection" to t.articleSelection, "totalItems" to t.items.size,
                        "countedItems" to t.items.count { it.countedQuantity != null }, "scheduledDate" to t.scheduledDate, "dueDate" to t.dueDate,
                        "note" to t.note, "warehouseId" to t.warehouseId, "warehouseName" to c.state.warehouse(c.tenantId, t.warehouseId)?.name,
                        "usesStorageLocations" to t.usesStorageLocations)
                },
                "settings" to linkedMapOf("showExpectedQuantity" to (st["showExpectedQuantity"] ?: false),
                    "requireDoubleCount" to (st["requireDoubleCount"] ?: false), "doubleCountThreshold" to (st["doubleCountThreshold"] ?: 5),
                    "requireLocationScan" to (st["requireLocationScan"] ?: true)), "error" to null)
        }
        server.route("POST", "mde/stocktakes/{id}/start") { c ->
            val t = stocktake(c) ?: return@route fail("Inventur nicht gefunden")
            if (t.status != "completed") t.status = "in_progress"
            ok("status" to t.status, "error" to null)
        }
        server.route("GET", "mde/stocktakes/{id}/items") { c ->
            val t = stocktake(c) ?: return@route fail("Inventur nicht gefunden")
            ok("items" to t.items.map { i ->
                val a = c.state.article(c.tenantId, i.articleId)
                linkedMapOf("itemId" to i.itemId, "articleSku" to a?.sku, "articleName" to a?.name, "ean" to a?.ean,
                    "storageLocationCode" to i.locationCode, "zone" to i.zone, "countBasis" to t.countBasis, "expectedQuantity" to i.expectedQuantity,
                    "countedQuantity" to i.countedQuantity, "status" to i.status, "trackBatch" to (a?.requiresBatch ?: false),
                    "trackSerial" to (a?.requiresSerial ?: false), "requiresExpiry" to (a?.requiresExpiry ?: false), "batchNumber" to i.batchNumber,
                    "expiryDate" to i.expiryDate, "serialNumbers" to i.serialNumbers, "packagingBarcodes" to packaging(a))
            }, "error" to null)
        }
        server.route("POST", "mde/stocktakes/{id}/count") { c ->
            val t = stocktake(c) ?: return@route fail("Inventur nicht gefunden")
            if (t.status == "completed") return@route fail("Inventur ist bereits abgeschlossen")
            var updated = 0
            val unmatched = mutableListOf<String>()
            for (e in c.array("counts", "items")) {
                val code = e.str("barcode")
                val item = t.items.firstOrNull { it.itemId == e.str("itemId") }
                    ?: c.state.resolve(c.tenantId, code)?.let { r -> t.items.filter { it.articleId == r.article.id }.let { l -> l.firstOrNull { it.countedQuantity == null } ?: l.firstOrNull() } }
                if (item == null) { code?.let { unmatched += it }; continue }
                item.countedQuantity = e.int("countedQuantity") ?: 0
                item.secondCountQuantity = e.int("secondCountQuantity")
                e.str("batchNumber")?.let { item.batchNumber = it }
                e.str("expiryDate")?.let { item.expiryDate = it }
                item.serialNumbers = e.list("serialNumbers").map { it.asString }.toMutableList()
                item.batches = e.list("batches").map { b -> linkedMapOf<String, Any?>("quantity" to (b.int("quantity") ?: 0),
                    "batchNumber" to b.str("batchNumber"), "expiryDate" to b.str("expiryDate")) }.toMutableList()
                e.str("storageLocationCode")?.let { item.locationCode = it }
                item.status = "counted"; updated++
            }
            t.status = "in_progress"
            ok("updated" to updated, "unmatchedBarcodes" to unmatched, "error" to null)
        }
        server.route("POST", "mde/stocktakes/{id}/complete") { c ->
            val t = stocktake(c) ?: return@route fail("Inventur nicht gefunden")
            if (t.status != "completed") {
                for (i in t.items.filter { it.countedQuantity != null }) {
                    val lots = i.batches.takeIf { it.isNotEmpty() }?.map { Triple((it["quantity"] as Number).toInt(), it["batchNumber"] as String?, it["expiryDate"] as String?) }
                        ?: listOf(Triple(i.countedQuantity!!, i.batchNumber, i.expiryDate))
                    setStock(c, i.articleId, t.warehouseId, i.locationCode, lots, "stocktake", t.id)
                }
                t.hasVariances = t.items.any { it.countedQuantity != null && it.countedQuantity != it.expectedQuantity }
                t.status = "completed"
            }
            Reply(200, linkedMapOf("success" to true, "status" to t.status, "has_variances" to t.hasVariances, "error" to null))
        }

        // ---- free stock count ----
        server.route("GET", "mde/stock-count/location") { c ->
            val w = wh(c) ?: return@route fail("Lager nicht gefunden")
            val loc = c.state.location(w.id, c.query("code")) ?: return@route fail("Lagerplatz nicht gefunden: ${c.query("code")}")
            val lots = c.state.stock.filter { it.warehouseId == w.id && it.quantity > 0 && it.locationCode.equals(loc.code, ignoreCase = true) }
            ok("locationCode" to loc.code, "articles" to lots.groupBy { it.articleId }.map { (aid, l) ->
                val a = c.state.article(c.tenantId, aid)
                linkedMapOf("articleId" to aid, "articleNumber" to a?.sku, "name" to a?.name, "ean" to a?.ean, "stock" to l.sumOf { it.quantity })
            }, "error" to null)
        }
        server.route("POST", "mde/stock-count") { c ->
            c.once(c.str("clientRequestId", "requestId")) {
                val w = c.state.warehouse(c.tenantId, c.str("warehouseId")) ?: return@once fail("Lager nicht gefunden")
                val a = c.state.article(c.tenantId, c.str("articleId")) ?: c.state.resolve(c.tenantId, c.str("barcode", "ean"))?.article
                    ?: return@once fail("Artikel nicht gefunden")
                val batches = c.array("countedBatches", "batches").map { Triple(it.int("quantity") ?: 0, it.str("batchNumber"), it.str("expiryDate")) }
                val lots = batches.ifEmpty { listOf(Triple(c.int("countedQuantity", "quantity") ?: return@once fail("Menge fehlt"), null, null)) }
                // Without a location: the article's only place in the warehouse, else the warehouse without a place.
                val loc = c.str("locationCode", "storageLocation")
                    ?: c.state.lots(a.id, w.id).mapNotNull { it.locationCode }.distinct().singleOrNull()
                val now = setStock(c, a.id, w.id, loc, lots, "stockCount", c.str("clientRequestId"))
                ok("newStock" to now, "warehouseStock" to c.state.stockOf(a.id, w.id), "error" to null)
            }
        }
    }

    // ---- picking ----

    private fun createList(c: Call): Reply {
        val w = wh(c) ?: return fail("Lager nicht gefunden")
        val templateId = c.str("templateId")
        val (orders, skipped) = if (templateId != null) {
            val t = c.state.tenant(c.tenantId)?.pickTemplates?.firstOrNull { it["id"] == templateId } ?: return fail("Vorlage nicht gefunden")
            pickable(c, w.id).filter { matches(t, it) }.take((t["maxOrders"] as? Number)?.toInt() ?: Int.MAX_VALUE) to emptyList()
        } else checkOrders(c, w.id)
        if (orders.isEmpty()) return fail(if (templateId != null) "Keine passenden Aufträge für diese Vorlage" else "Keine kommissionierbaren Aufträge gewählt",
            "skipped" to skipped)
        val pl = newPickList(c, w.id, orders, templateId, partial = false)
        return ok("id" to pl.id, "waveNumber" to pl.number, "orderCount" to orders.size,
            "orders" to orders.map { linkedMapOf("orderId" to it.id, "pickListId" to pl.id, "pickListNumber" to pl.number, "itemsCount" to it.lines.size) },
            "skipped" to skipped)
    }

    private fun createForOrder(c: Call): Reply {
        val o = order(c, c.str("orderId")) ?: return fail("Auftrag nicht gefunden")
        if (o !in pickable(c, o.warehouseId)) return fail("Auftrag ist nicht kommissionierbar")
        val partial = c.bool("allowPartialDelivery") ?: false
        val short = o.lines.filter { !it.nonCollectable && c.state.stockOf(it.articleId, o.warehouseId) < it.quantity }
        if (short.isNotEmpty() && !partial) return reply(409, "success" to false, "error" to "INSUFFICIENT_STOCK",
            "message" to "Nicht genügend Bestand für ${short.joinToString { c.state.article(c.tenantId, it.articleId)?.sku ?: it.articleId }}. Als Teillieferung anlegen?")
        val pl = newPickList(c, o.warehouseId, listOf(o), null, partial = short.isNotEmpty())
        if (pl.items.isEmpty()) { c.state.pickLists.remove(pl); return fail("Kein Bestand für diesen Auftrag") }
        return ok("pickListId" to pl.id, "pickListNumber" to pl.number, "isPartialDelivery" to pl.isPartialDelivery, "itemsCount" to pl.items.size)
    }

    private fun pickItem(c: Call, pl: PickList): Reply {
        lock(c, pl.lockDeviceId, "Liste")?.let { return it }
        val item = pl.items.firstOrNull { it.itemId == c.str("itemId", "pickListItemId") } ?: return fail("Position nicht gefunden")
        val total = c.int("quantityPicked", "pickedQuantity") ?: return fail("Menge fehlt")
        val delta = total - item.quantityPicked
        if (delta < 0) return fail("Menge kleiner als bereits gepickt (${item.quantityPicked})")
        if (total > item.quantityRequired) return fail("Nur noch ${item.quantityRequired - item.quantityPicked} Stück offen")
        val batch = c.str("batchNumber", "batch"); val expiry = c.str("bestBefore", "expiryDate", "expiry")
        if ((batch != null || expiry != null) && c.state.lots(item.articleId, pl.warehouseId).none { l ->
                (batch == null || l.batchNumber == batch) && (expiry == null || l.expiryDate == expiry) })
            return reply(409, "success" to false, "error" to "unknown_lot", "message" to "Charge ${batch ?: expiry} ist im Bestand nicht geführt. Bitte den Artikel zählen.")
        val loc = c.str("storageLocationCode", "storageLocation")
        take(c, item.articleId, pl.warehouseId, loc, batch, expiry, delta, "pick", pl.id).forEach { (l, n) ->
            item.picks += linkedMapOf("quantity" to n, "locationCode" to l.locationCode, "batchNumber" to l.batchNumber,
                "expiryDate" to l.expiryDate, "serialNumbers" to c.array("serialNumbers", "serials").map { it.asString })
        }
        item.quantityPicked = total
        val done = pl.items.all { it.quantityPicked >= it.quantityRequired }
        if (done) close(c, pl)
        return ok("completed" to done, "error" to null, "message" to null)
    }

    private fun locationEmpty(c: Call, pl: PickList): Reply {
        val aid = c.str("articleId")
        val item = pl.items.firstOrNull { it.articleId == aid && it.quantityPicked < it.quantityRequired } ?: return fail("Position nicht gefunden")
        val code = c.str("locationCode")?.takeIf { it.isNotBlank() } ?: return fail("Lagerplatz fehlt")
        val written = c.state.lots(item.articleId, pl.warehouseId, code).sumOf { it.quantity }
        c.state.bookOutFefo(c.tenantId, "writeOff", item.articleId, pl.warehouseId, code, written, c.str("reason") ?: pl.id)
        val open = item.quantityRequired - item.quantityPicked
        val plan = plan(c, item.articleId, pl.warehouseId, open)
        return ok("writtenOff" to written, "pickPlan" to plan, "shortfallQuantity" to (open - plan.sumOf { it["quantity"] as Int }).takeIf { it > 0 }, "error" to null)
    }

    private fun newPickList(c: Call, warehouseId: String, orders: List<CustomerOrder>, templateId: String?, partial: Boolean): PickList {
        val s = c.state
        val pl = PickList(id = s.newId("pl"), number = "PL-%04d".format(s.pickLists.size + 1), warehouseId = warehouseId,
            orderIds = orders.map { it.id }.toMutableList(), templateId = templateId, status = "open", createdAt = s.now(), isPartialDelivery = partial)
        for (o in orders) {
            o.status = "picking"
            for (l in o.lines.filter { !it.nonCollectable }) {
                val qty = if (partial) minOf(l.quantity, s.stockOf(l.articleId, warehouseId)) else l.quantity
                if (qty > 0) pl.items += PickListItem(s.newId("pli"), o.id, l.orderItemId, l.articleId, qty)
            }
        }
        s.pickLists += pl
        return pl
    }

    /** Completes a list: lock released, its fully picked orders are "picked". */
    private fun close(c: Call, pl: PickList) {
        pl.status = "completed"; pl.lockDeviceId = null
        for (oid in pl.orderIds) if (pl.items.filter { it.orderId == oid }.all { it.quantityPicked >= it.quantityRequired }) order(c, oid)?.status = "picked"
    }

    private fun listDto(c: Call, pl: PickList) = linkedMapOf(
        "id" to pl.id, "number" to pl.number, "status" to pl.status, "orderCount" to pl.orderIds.size,
        "orderNumbers" to pl.orderIds.mapNotNull { order(c, it)?.orderNumber }, "positionCount" to pl.items.size,
        "totalUnits" to pl.items.sumOf { it.quantityRequired }, "pickedUnits" to pl.items.sumOf { it.quantityPicked },
        "containerCode" to pl.containerCode, "priority" to pl.priority, "lockedByOther" to lockedByOther(c, pl.lockDeviceId),
        "lockedByDeviceName" to deviceName(c, pl.lockDeviceId), "createdAt" to pl.createdAt, "startedAt" to pl.startedAt)

    private fun itemDto(c: Call, pl: PickList, i: PickListItem): Map<String, Any?> {
        val a = c.state.article(c.tenantId, i.articleId)
        val lots = c.state.lots(i.articleId, pl.warehouseId)
        val locs = lots.mapNotNull { it.locationCode }.distinct()
        val tracked = a != null && (a.requiresBatch || a.requiresExpiry)
        return linkedMapOf("itemId" to i.itemId, "articleId" to i.articleId, "sku" to a?.sku, "name" to a?.name, "ean" to a?.ean,
            "storageLocation" to locs.firstOrNull(), "storageLocations" to locs, "imageUrl" to a?.images?.firstOrNull()?.url,
            "quantityRequired" to i.quantityRequired, "quantityPicked" to i.quantityPicked, "trackBatch" to (a?.requiresBatch ?: false),
            "trackSerial" to (a?.requiresSerial ?: false), "requiresExpiry" to (a?.requiresExpiry ?: false), "packagingBarcodes" to packaging(a),
            "shortfallQuantity" to i.shortfallQuantity, "shortfallReason" to i.shortfallReason,
            "lotAllocations" to i.picks.map { linkedMapOf("quantity" to it["quantity"], "batchNumber" to it["batchNumber"], "expiryDate" to it["expiryDate"]) },
            "serialNumbers" to i.picks.flatMap { (it["serialNumbers"] as? List<*>).orEmpty() }, "pickContainers" to listOfNotNull(pl.containerCode),
            "expiryLots" to (if (!tracked) emptyList() else lots.map {
                linkedMapOf("expiryDate" to it.expiryDate, "batchNumber" to it.batchNumber, "quantity" to it.quantity, "locationCode" to it.locationCode)
            }),
            "pickPlan" to plan(c, i.articleId, pl.warehouseId, i.quantityRequired - i.quantityPicked))
    }

    // ---- waves ----

    private fun createWave(c: Call): Reply {
        val w = wh(c) ?: return fail("Lager nicht gefunden")
        val (orders, skipped) = checkOrders(c, w.id)
        if (orders.isEmpty()) return fail("Keiner der gewählten Aufträge ist kommissionierbar", "message" to "Keiner der gewählten Aufträge ist kommissionierbar",
            "skipped" to skipped)
        val s = c.state
        val wv = Wave(s.newId("wave"), "WV-%04d".format(s.waves.size + 1), w.id, "open", c.str("containerCode"), null,
            orders.map { it.id }.toMutableList(), createdAt = s.now())
        val lists = orders.map { newPickList(c, w.id, listOf(it), null, partial = false) }
        wv.pickListIds = lists.map { it.id }.toMutableList()
        s.waves += wv
        return ok("id" to wv.id, "waveNumber" to wv.waveNumber, "orderCount" to orders.size,
            "orders" to orders.zip(lists).map { (o, pl) -> linkedMapOf("orderId" to o.id, "pickListId" to pl.id, "pickListNumber" to pl.number, "itemsCount" to pl.items.size) },
            "skipped" to skipped)
    }

    /** The wave's pick list items grouped by article, in wave order. */
    private fun waveRows(c: Call, wv: Wave): Map<String, List<PickListItem>> =
        wv.pickListIds.mapNotNull { id -> c.state.pickLists.firstOrNull { it.id == id } }.flatMap { it.items }.groupBy { it.articleId }

    private fun waveItemDto(c: Call, wv: Wave, aid: String, its: List<PickListItem>): Map<String, Any?> {
        val a = c.state.article(c.tenantId, aid)
        val req = its.sumOf { it.quantityRequired }; val picked = its.sumOf { it.quantityPicked }
        val locs = c.state.lots(aid, wv.warehouseId).mapNotNull { it.locationCode }.distinct()
        return linkedMapOf("articleId" to aid, "sku" to a?.sku, "name" to a?.name, "ean" to a?.ean, "quantityRequired" to req,
            "quantityPicked" to picked, "quantityOpen" to (req - picked).coerceAtLeast(0), "trackBatch" to (a?.requiresBatch ?: false),
            "trackSerial" to (a?.requiresSerial ?: false), "requiresExpiry" to (a?.requiresExpiry ?: false), "locationCode" to locs.firstOrNull(),
            "storageLocations" to locs, "packagingBarcodes" to packaging(a), "pickPlan" to plan(c, aid, wv.warehouseId, req - picked),
            "allocations" to its.map { linkedMapOf("pickListItemId" to it.itemId, "orderNumber" to order(c, it.orderId)?.orderNumber,
                "quantityRequired" to it.quantityRequired, "quantityPicked" to it.quantityPicked, "quantityOpen" to (it.quantityRequired - it.quantityPicked).coerceAtLeast(0)) })
    }

    private fun wavePick(c: Call, wv: Wave): Reply {
        lock(c, wv.lockDeviceId, "Welle")?.let { return it }
        val aid = c.str("articleId") ?: return fail("Artikel fehlt")
        val its = waveRows(c, wv)[aid] ?: return fail("Artikel nicht in dieser Welle")
        val qty = c.int("quantityPicked", "quantity") ?: 0
        val open = its.sumOf { (it.quantityRequired - it.quantityPicked).coerceAtLeast(0) }
        if (qty <= 0) return fail("Menge fehlt")
        if (qty > open) return fail("Nur noch $open Stück offen.", "message" to "Nur noch $open Stück offen.", "quantityOpen" to open)
        val batch = c.str("batchNumber"); val expiry = c.str("bestBefore", "expiryDate")
        val taken = take(c, aid, wv.warehouseId, c.str("storageLocationCode", "locationCode"), batch, expiry, qty, "pick", wv.id)
        var left = qty
        val distribution = mutableListOf<Map<String, Any?>>()
        for (it in its) {
            val n = minOf(left, (it.quantityRequired - it.quantityPicked).coerceAtLeast(0))
            if (n <= 0) continue
            it.quantityPicked += n; left -= n
            it.picks += linkedMapOf("quantity" to n, "locationCode" to taken.firstOrNull()?.first?.locationCode, "batchNumber" to (batch ?: taken.firstOrNull()?.first?.batchNumber),
                "expiryDate" to (expiry ?: taken.firstOrNull()?.first?.expiryDate), "serialNumbers" to emptyList<String>())
            val pl = c.state.pickLists.first { p -> p.items.contains(it) }
            distribution += linkedMapOf("orderNumber" to order(c, it.orderId)?.orderNumber, "quantity" to n,
                "orderCompleted" to pl.items.filter { i -> i.orderId == it.orderId }.all { i -> i.quantityPicked >= i.quantityRequired })
        }
        val all = waveRows(c, wv).values.flatten()
        return ok("bookedQuantity" to qty, "distribution" to distribution,
            "completedOrders" to distribution.filter { it["orderCompleted"] == true }.map { it["orderNumber"] },
            "openPositionCount" to waveRows(c, wv).count { (_, l) -> l.any { it.quantityPicked < it.quantityRequired } },
            "pickedUnits" to all.sumOf { it.quantityPicked }, "totalUnits" to all.sumOf { it.quantityRequired },
            // The wave stays open until it is completed (mde/waves/{id}/complete reports the orders ready for packing).
            "waveCompleted" to (wv.status == "completed"), "knownLots" to emptyList<Any>(), "quantityOpen" to open - qty)
    }

    // ---- shared ----

    private fun wh(c: Call) = c.state.warehouseOrDefault(c.tenantId, c.query("warehouseId") ?: c.str("warehouseId"))
    private fun tenantOf(c: Call, pl: PickList) = c.state.warehouse(c.tenantId, pl.warehouseId) != null
    private fun pickList(c: Call) = c.state.pickLists.firstOrNull { it.id == c.path("id") && tenantOf(c, it) }
    private fun wave(c: Call) = c.state.waves.firstOrNull { it.id == c.path("id") && c.state.warehouse(c.tenantId, it.warehouseId) != null }
    private fun stocktake(c: Call) = c.state.stocktakes.firstOrNull { it.id == c.path("id") && it.tenantId == c.tenantId }
    private fun order(c: Call, id: String?) = c.state.orders.firstOrNull { it.id == id && it.tenantId == c.tenantId }

    /** Open orders of the warehouse that no open pick list holds. */
    private fun pickable(c: Call, warehouseId: String): List<CustomerOrder> {
        val held = c.state.pickLists.filter { it.status != "completed" }.flatMap { it.orderIds }.toSet()
        return c.state.orders.filter { it.tenantId == c.tenantId && it.warehouseId == warehouseId && it.status == "open" && it.id !in held }
    }

    private fun checkOrders(c: Call, warehouseId: String): Pair<List<CustomerOrder>, List<Map<String, Any?>>> {
        val ok = pickable(c, warehouseId)
        val ids = c.array("orderIds").map { it.asString }
        val skipped = ids.filter { id -> ok.none { it.id == id } }.map { id ->
            linkedMapOf("orderId" to id, "orderNumber" to order(c, id)?.orderNumber, "reason" to if (order(c, id) == null) "not_found" else "not_open",
                "message" to "Auftrag ist nicht kommissionierbar", "resolution" to "Auftrag prüfen")
        }
        return ok.filter { it.id in ids } to skipped
    }

    @Suppress("UNCHECKED_CAST")
    private fun matches(t: Map<String, Any?>, o: CustomerOrder): Boolean {
        val k = t["criteria"] as? Map<String, Any?> ?: emptyMap()
        return (k["maxLines"] as? Number)?.let { o.lines.size <= it.toInt() } != false &&
            (k["marketplace"] as? String)?.let { it.equals(o.marketplace, ignoreCase = true) } != false
    }

    private fun packaging(a: Article?) = a?.packagingUnits.orEmpty().filter { !it.ean.isNullOrBlank() }
        .map { linkedMapOf("ean" to it.ean, "factor" to it.quantityPerUnit, "name" to it.name) }

    /** FEFO plan for qty over the article's lots. */
    private fun plan(c: Call, articleId: String, warehouseId: String, qty: Int): List<Map<String, Any?>> {
        var left = qty
        return c.state.lots(articleId, warehouseId).mapNotNull { l ->
            if (left <= 0) return@mapNotNull null
            val n = minOf(left, l.quantity); left -= n
            linkedMapOf("locationCode" to l.locationCode, "locationId" to null, "quantity" to n, "expiryDate" to l.expiryDate, "batchNumber" to l.batchNumber)
        }
    }

    /** Takes up to qty out FEFO: from lots matching place, batch and expiry; what is missing there from any lot. */
    private fun take(c: Call, articleId: String, warehouseId: String, loc: String?, batch: String?, expiry: String?, qty: Int, type: String, ref: String): List<Pair<StockLot, Int>> {
        val s = c.state
        val fits = s.lots(articleId, warehouseId).filter { l -> (loc == null || l.locationCode.equals(loc, true)) &&
            (batch == null || l.batchNumber == batch) && (expiry == null || l.expiryDate == expiry) }
        val order = fits + s.lots(articleId, warehouseId).filter { it !in fits }
        var left = qty
        val taken = mutableListOf<Pair<StockLot, Int>>()
        for (l in order) {
            if (left <= 0) break
            val n = minOf(left, l.quantity)
            s.book(c.tenantId, type, articleId, warehouseId, l.locationCode, l.batchNumber, l.expiryDate, -n, ref)
            taken += l to n; left -= n
        }
        return taken
    }

    /** Sets the stock of an article at one place to the counted lots; returns the new stock there. */
    private fun setStock(c: Call, articleId: String, warehouseId: String, loc: String?, lots: List<Triple<Int, String?, String?>>, type: String, ref: String?): Int {
        val s = c.state
        val here = { s.stock.filter { it.articleId == articleId && it.warehouseId == warehouseId && it.locationCode.equals(loc, ignoreCase = true) && it.quantity > 0 } }
        for (l in here()) s.book(c.tenantId, type, articleId, warehouseId, l.locationCode, l.batchNumber, l.expiryDate, -l.quantity, ref)
        for ((q, b, e) in lots) if (q > 0) s.book(c.tenantId, type, articleId, warehouseId, loc, b, e, q, ref)
        return here().sumOf { it.quantity }
    }

    private fun holder(c: Call) = c.device?.id ?: "user:${c.session?.userId}"
    private fun lockedByOther(c: Call, lockId: String?) = lockId != null && lockId != holder(c)
    private fun deviceName(c: Call, lockId: String?) = lockId?.let { id -> c.state.devices.firstOrNull { it.id == id }?.deviceName ?: "anderes Gerät" }
    private fun lock(c: Call, lockId: String?, what: String): Reply? = if (!lockedByOther(c, lockId)) null
        else reply(409, "success" to false, "error" to "locked", "message" to "$what wird gerade von ${deviceName(c, lockId)} bearbeitet.")

    private fun JsonElement.list(name: String) = if (isJsonObject && asJsonObject.get(name)?.isJsonArray == true) asJsonObject.getAsJsonArray(name).toList() else emptyList()
}
