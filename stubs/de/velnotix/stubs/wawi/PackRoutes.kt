/* WaWi stand-in: packing (mde/pack/...): queue, order items with pack lock, scan bookings, packages, completion. */
package de.velnotix.stubs.wawi

import com.google.gson.JsonObject
import java.util.Base64
import java.util.WeakHashMap

object PackRoutes : Routes {
    /** Per order: who holds the pack lock, since when, its packages and booked shortfalls. */
    class Session(var holder: String? = null, var holderName: String = "", var since: Long = 0,
                  val packages: MutableList<MutableMap<String, Any?>> = mutableListOf(),
                  val shortfalls: MutableMap<String, Pair<Int, String?>> = mutableMapOf())

    private val sessions = WeakHashMap<StubState, MutableMap<String, Session>>()
    private fun session(c: Call, orderId: String) = sessions.getOrPut(c.state) { mutableMapOf() }.getOrPut(orderId) { Session() }

    private val PACKABLE = setOf("open", "picking", "picked", "packing")

    /** While set, completions answer 504 (a gateway timeout), so the app's retry and its worker can be exercised. */
    private val completionsDown = WeakHashMap<StubState, Boolean>()
    fun answerCompletionsWith504(server: WaWiStubServer, down: Boolean) = synchronized(server.state) { completionsDown[server.state] = down }

    override fun register(server: WaWiStubServer) {
        server.route("GET", "mde/pack/orders") { c -> orders(c) }
        server.route("GET", "mde/pack/filter-options") { c ->
            val t = c.state.tenant(c.tenantId)
            ok("error" to null, "shippingMethods" to t?.shippingMethods.orEmpty(), "channels" to t?.channels.orEmpty())
        }
        server.route("GET", "mde/pack/carriers") { c -> ok("error" to null, "carriers" to c.state.tenant(c.tenantId)?.carriers.orEmpty()) }
        server.route("GET", "mde/pack/shortfall-reasons") { c ->
            ok("reasons" to c.state.tenant(c.tenantId)?.shortfallReasons.orEmpty().filter { it["key"] != null })
        }
        server.route("GET", "mde/pack/orders/{id}/items") { c -> items(c) }
        server.route("POST", "mde/pack/orders/{id}/scan-booking") { c -> scanBooking(c, revert = false) }
        server.route("POST", "mde/pack/orders/{id}/scan-booking/revert") { c -> scanBooking(c, revert = true) }
        server.route("POST", "mde/pack/orders/{id}/release") { c ->
            val o = order(c) ?: return@route reply(404, "success" to false, "error" to "Auftrag nicht gefunden")
            session(c, o.id).holder = null
            if (c.bool("standDown") == true && o.status == "packing") o.status = "picked"
            ok("error" to null, "completed" to false, "message" to null)
        }
        server.route("POST", "mde/pack/orders/{id}/shortfall") { c ->
            val o = order(c) ?: return@route reply(404, "success" to false, "error" to "Auftrag nicht gefunden")
            val articleId = c.str("articleId") ?: return@route fail("articleId fehlt")
            val s = session(c, o.id)
            if (c.bool("clear") == true) { s.shortfalls.remove(articleId); return@route ok("shortfallQuantity" to null, "reason" to null) }
            val open = o.lines.filter { it.articleId == articleId }.sumOf { it.quantity } - packed(s, articleId)
            s.shortfalls[articleId] = open.coerceAtLeast(0) to c.str("reason")
            ok("shortfallQuantity" to open.coerceAtLeast(0), "reason" to c.str("reason"))
        }
        server.route("GET", "mde/pack/orders/{id}/packages") { c ->
            val o = order(c) ?: return@route reply(404, "success" to false, "error" to "Auftrag nicht gefunden")
            ok("error" to null, "packages" to session(c, o.id).packages)
        }
        server.route("POST", "mde/pack/orders/{id}/packages") { c ->
            val o = order(c) ?: return@route reply(404, "success" to false, "error" to "Auftrag nicht gefunden")
            val s = session(c, o.id)
            val open = c.bool("open") == true
            s.packages.removeAll { it["isOpen"] == true }
            val items = c.array("items").map { WaWiStubServer.GSON.fromJson(it, Map::class.java) }
            val pkg = linkedMapOf<String, Any?>("index" to s.packages.size + 1, "weightKg" to c.double("weightKg"),
                "items" to items, "itemCount" to items.size, "unitCount" to items.sumOf { it.int("quantity") },
                "note" to c.str("note"), "isOpen" to open, "photoKey" to c.str("photoKey"),
                "photos" to c.array("photos").map { linkedMapOf("key" to it.str("key"), "slot" to (it.int("slot") ?: 1)) },
                "cartonTypeId" to c.str("cartonTypeId"), "packageKind" to c.str("packageKind"))
            if (!open && items.isEmpty()) return@route fail("Packstück ohne Inhalt")
            s.packages += pkg
            ok("error" to null, "index" to pkg["index"], "packages" to s.packages.filter { it["isOpen"] != true })
        }
        server.route("DELETE", "mde/pack/orders/{id}/packages/{index}") { c ->
            val o = order(c) ?: return@route reply(404, "success" to false, "error" to "Auftrag nicht gefunden")
            val s = session(c, o.id)
            if (!s.packages.removeAll { it["index"] == c.path("index").toInt() }) return@route fail("Packstück nicht gefunden")
            renumber(s); ok("error" to null, "packages" to s.packages)
        }
        server.route("POST", "mde/pack/orders/{id}/packages/{index}/merge") { c ->
            val o = order(c) ?: return@route reply(404, "success" to false, "error" to "Auftrag nicht gefunden")
            val s = session(c, o.id)
            val from = s.packages.firstOrNull { it["index"] == c.path("index").toInt() }
            val to = s.packages.firstOrNull { it["index"] == c.int("targetIndex") }
            if (from == null || to == null || from === to) return@route fail("Packstück nicht gefunden")
            @Suppress("UNCHECKED_CAST")
            val items = (to["items"] as List<Map<*, *>>) + (from["items"] as List<Map<*, *>>)
            to["items"] = items; to["itemCount"] = items.size; to["unitCount"] = items.sumOf { it.int("quantity") }
            s.packages.remove(from); renumber(s)
            ok("error" to null, "packages" to s.packages)
        }
        server.route("POST", "mde/pack/orders/{id}/packages/{index}/photo") { c ->
            val o = order(c) ?: return@route reply(404, "success" to false, "error" to "Auftrag nicht gefunden")
            if (c.str("imageData").isNullOrBlank()) return@route fail("Bild fehlt")
            c.once(c.str("clientRequestId")) {
                val index = c.path("index").toInt()
                val slot = c.int("slot") ?: 1
                val title = c.state.tenant(c.tenantId)?.packSettings?.get("photoSlots")
                    .let { it as? List<*> }?.map { it as Map<*, *> }?.firstOrNull { it.int("slot") == slot }?.get("title") as String?
                ok("error" to null, "photoKey" to c.state.newId("photo"), "slot" to slot, "title" to title,
                    "attached" to session(c, o.id).packages.any { it["index"] == index }, "packageIndex" to index)
            }
        }
        server.route("GET", "mde/pack/orders/{id}/packages/{index}/label") { c ->
            val o = order(c) ?: return@route reply(404, "success" to false, "error" to "Auftrag nicht gefunden")
            val index = c.path("index").toInt()
            ok("error" to null, "labelBase64" to zpl("${o.orderNumber} / $index"), "labelFormat" to "zpl", "packageIndex" to index)
        }
        server.route("POST", "mde/pack/orders/{id}/complete") { c -> complete(c) }
        server.route("POST", "mde/pack/orders/{id}/location-empty") { c ->
            val o = order(c) ?: return@route reply(404, "success" to false, "error" to "Auftrag nicht gefunden")
            val articleId = c.str("articleId") ?: return@route fail("articleId fehlt")
            c.once(c.str("clientRequestId")) {
                val loc = c.str("locationCode")
                val gone = c.state.lots(articleId, o.warehouseId, loc).sumOf { it.quantity }
                c.state.bookOutFefo(c.tenantId, "writeOff", articleId, o.warehouseId, loc, gone, o.orderNumber)
                val plan = plan(c.state, o, articleId)
                val open = (o.lines.filter { it.articleId == articleId }.sumOf { it.quantity } - packed(session(c, o.id), articleId))
                val short = (open - plan.sumOf { it["quantity"] as Int }).coerceAtLeast(0)
                if (short > 0) session(c, o.id).shortfalls[articleId] = short to "not_found"
                ok("error" to null, "writtenOff" to gone, "pickPlan" to plan, "shortfallQuantity" to short.takeIf { it > 0 })
            }
        }
        server.route("POST", "mde/pack/orders/{id}/stock-correction") { c ->
            val o = order(c) ?: return@route reply(404, "success" to false, "error" to "Auftrag nicht gefunden")
            val articleId = c.str("articleId") ?: return@route fail("articleId fehlt")
            val delta = c.int("delta") ?: 0
            c.once(c.str("clientRequestId")) {
                val loc = c.str("locationCode")?.takeIf { it.isNotBlank() }
                val have = c.state.stockOf(articleId, o.warehouseId, loc)
                if (delta < 0) c.state.bookOutFefo(c.tenantId, "correction", articleId, o.warehouseId, loc, minOf(-delta, have), o.orderNumber)
                else c.state.book(c.tenantId, "correction", articleId, o.warehouseId, loc, c.str("batchNumber"), c.str("expiryDate"), delta, o.orderNumber)
                ok("error" to null, "corrected" to delta, "shortfallQuantity" to null, "pickPlan" to plan(c.state, o, articleId),
                    "expiryLots" to lots(c.state, o, articleId))
            }
        }
    }

    private fun order(c: Call): CustomerOrder? = c.state.orders.firstOrNull { it.tenantId == c.tenantId && it.id == c.path("id") }

    private fun packed(s: Session, articleId: String): Int = s.packages.sumOf { p ->
        (p["items"] as List<*>).map { it as Map<*, *> }.filter { it["articleId"] == articleId }.sumOf { it.int("quantity") }
    }

    private fun Map<*, *>.int(key: String): Int = (this[key] as? Number)?.toInt() ?: 0

    private fun renumber(s: Session) = s.packages.forEachIndexed { i, p -> p["index"] = i + 1 }

    /**
     * The label is a minimal ZPL document, base64-encoded, that prints only the given text at one
     * position. A carrier shipping label carries the carrier's own data and barcodes, which this
     * stub never produces.
     */
    private fun zpl(text: String): String =
        Base64.getEncoder().encodeToString("^XA^FO50,50^A0N,40,40^FD$text^FS^XZ".toByteArray())

    /** Picked orders pack what their completed pick list holds; the others pick from stock (FEFO, by location). */
    private fun pickedList(s: StubState, o: CustomerOrder): PickList? =
        s.pickLists.firstOrNull { o.id in it.orderIds && it.status == "completed" }

    private fun plan(s: StubState, o: CustomerOrder, articleId: String): List<Map<String, Any?>> =
        s.lots(articleId, o.warehouseId).map {
            linkedMapOf("locationCode" to it.locationCode, "locationId" to it.locationCode?.let { c -> s.location(o.warehouseId, c)?.id },
                "quantity" to it.quantity, "expiryDate" to it.expiryDate, "batchNumber" to it.batchNumber)
        }

    private fun lots(s: StubState, o: CustomerOrder, articleId: String): List<Map<String, Any?>> =
        s.lots(articleId, o.warehouseId).map {
            linkedMapOf("expiryDate" to it.expiryDate, "batchNumber" to it.batchNumber, "quantity" to it.quantity, "locationCode" to it.locationCode)
        }

    private fun methodOf(c: Call, o: CustomerOrder): Map<String, Any?>? =
        c.state.tenant(c.tenantId)?.shippingMethods?.firstOrNull { it["id"] == o.shippingMethodId }

    private fun isInterrupted(c: Call, o: CustomerOrder) =
        sessions[c.state]?.get(o.id)?.packages?.isNotEmpty() == true || o.status == "packing"

    private fun orders(c: Call): Reply {
        val s = c.state
        val w = s.warehouseOrDefault(c.tenantId, c.query("warehouseId")) ?: return fail("Lager nicht gefunden")
        val methodIds = c.query("shippingMethodIds")?.split(',')?.filter { it.isNotBlank() }?.toSet().orEmpty()
        val search = c.query("search")?.trim()
        val all = s.orders.filter { it.tenantId == c.tenantId && it.warehouseId == w.id && it.status in PACKABLE }
        val list = all.filter { o ->
            val m = methodOf(c, o)
            (search != null || when (c.query("mode") ?: "picked") {
                "picked" -> o.status == "picked" || o.status == "packing"
                "interrupted" -> isInterrupted(c, o)
                else -> true
            }) && (methodIds.isEmpty() || o.shippingMethodId in methodIds) &&
                (c.query("carrierType") == null || m?.get("carrierType") == c.query("carrierType")) &&
                (c.query("channel") == null || o.channel == c.query("channel"))
        }.mapNotNull { o ->
            val lines = o.lines.filter { !it.nonCollectable }
            val hit = search?.let { q -> lines.firstOrNull { l ->
                s.article(c.tenantId, l.articleId)?.let { a -> a.sku.equals(q, true) || a.ean == q || a.additionalEans.any { it.ean == q } } == true
            } }
            if (search != null && hit == null && !o.orderNumber.equals(search, true) && o.externalOrderNumber != search) return@mapNotNull null
            val first = lines.firstOrNull()?.let { s.article(c.tenantId, it.articleId) }
            val m = methodOf(c, o)
            linkedMapOf("orderId" to o.id, "orderNumber" to o.orderNumber, "externalOrderNumber" to o.externalOrderNumber,
                "status" to o.status, "customerName" to o.recipient.name, "customerCity" to o.recipient.city,
                "customerCountry" to o.recipient.country, "channel" to o.channel, "shippingMethodName" to m?.get("name"),
                "carrierHint" to m?.get("carrier"), "carrierType" to m?.get("carrierType"), "itemCount" to lines.size,
                "unitCount" to lines.sumOf { it.quantity }, "pickContainer" to pickedList(s, o)?.containerCode,
                "requiresPickList" to (pickedList(s, o) == null), "draftPackageCount" to (sessions[s]?.get(o.id)?.packages?.size ?: 0),
                "matchedItem" to hit?.let { l -> s.article(c.tenantId, l.articleId)?.let { linkedMapOf("articleId" to it.id, "sku" to it.sku, "name" to it.name, "quantity" to l.quantity) } },
                "firstItem" to first?.let { linkedMapOf("articleId" to it.id, "sku" to it.sku, "name" to it.name) },
                "createdAt" to o.createdAt)
        }
        return ok("error" to null, "orders" to list, "interruptedCount" to all.count { isInterrupted(c, it) })
    }

    private fun items(c: Call): Reply {
        val s = c.state
        val o = order(c) ?: return reply(404, "success" to false, "error" to "Auftrag nicht gefunden")
        val t = s.tenant(c.tenantId)
        val ps = t?.packSettings.orEmpty()
        val sess = session(c, o.id)
        val me = c.device?.id ?: "user:${c.session?.userId}"
        val myName = c.device?.deviceName ?: c.user?.displayName ?: "MDE"
        if (sess.holder != null && sess.holder != me && c.query("takeover") != "true") {
            return reply(409, "success" to false, "error" to "pack_locked", "canTakeover" to true, "lockedByDevice" to sess.holderName,
                "lockedMinutes" to ((System.currentTimeMillis() - sess.since) / 60000).toInt())
        }
        sess.holder = me; sess.holderName = myName; sess.since = System.currentTimeMillis()
        if (o.status != "packing") o.status = "packing"
        val w = s.warehouse(c.tenantId, o.warehouseId)
        val picked = pickedList(s, o)
        val items = o.lines.filter { !it.nonCollectable }.map { l ->
            val a = s.article(c.tenantId, l.articleId)
            val pick = picked?.items?.filter { it.orderItemId == l.orderItemId }.orEmpty()
            val from = pick.flatMap { it.picks }.mapNotNull { it["locationCode"] as String? }.distinct()
            val locs = if (picked != null) from else s.lots(l.articleId, o.warehouseId).mapNotNull { it.locationCode }.distinct()
            val sf = sess.shortfalls[l.articleId]
            linkedMapOf("articleId" to l.articleId, "sku" to a?.sku, "name" to (a?.name ?: l.name), "ean" to a?.ean,
                "quantity" to l.quantity, "quantityPicked" to pick.sumOf { it.quantityPicked },
                "availableStock" to s.stockOf(l.articleId, o.warehouseId), "shortfallQuantity" to sf?.first,
                "shortfallReason" to sf?.second, "shortfallReasonLabel" to t?.shortfallReasons?.firstOrNull { it["key"] == sf?.second }?.get("label"),
                "storageLocation" to locs.firstOrNull(), "storageLocations" to locs, "imageUrl" to a?.images?.firstOrNull()?.url,
                "pickPlan" to if (picked != null) emptyList() else plan(s, o, l.articleId), "unitWeightKg" to (a?.unitWeightKg ?: 0.0),
                "pickContainer" to picked?.containerCode, "pickedFromLocation" to from.firstOrNull(),
                "trackBatch" to (a?.requiresBatch ?: false), "trackSerial" to (a?.requiresSerial ?: false),
                "requiresExpiry" to (a?.requiresExpiry ?: false),
                "packagingBarcodes" to a?.packagingUnits.orEmpty().filter { it.ean != null }.map { linkedMapOf("code" to it.ean, "factor" to it.quantityPerUnit.toInt(), "name" to it.name) },
                "expiryLots" to if (picked != null || a?.requiresExpiry != true) emptyList() else lots(s, o, l.articleId))
        }
        val method = methodOf(c, o)
        val nc = o.lines.filter { it.nonCollectable }.groupBy { it.name ?: it.orderItemId }.map { (name, ls) ->
            linkedMapOf("articleId" to ls.first().articleId, "sku" to "", "name" to name, "positionCount" to ls.size,
                "totalQuantity" to ls.sumOf { it.quantity }.toDouble(),
                "positions" to ls.map { linkedMapOf("orderItemId" to it.orderItemId, "quantity" to it.quantity.toDouble(), "refersTo" to it.refersTo) })
        }
        return ok("error" to null, "orderNumber" to o.orderNumber, "status" to o.status, "channel" to o.channel,
            "shippingMethodName" to method?.get("name"), "shippingMethodId" to o.shippingMethodId,
            "shippingMethods" to t?.shippingMethods.orEmpty(), "packagingOptions" to t?.packagingOptions.orEmpty(),
            "packagingLabels" to (ps["packagingLabels"] ?: emptyMap<String, String>()), "carrierHint" to method?.get("carrier"),
            "carrierType" to method?.get("carrierType"), "suggestedShipMode" to (method?.get("carrierType") ?: "parcel"),
            "allowPartialShipment" to o.allowPartialShipment, "allowManualQuantity" to (ps["allowManualQuantity"] ?: false),
            "requireLocationScan" to (ps["requireLocationScan"] ?: false), "usesStorageLocations" to (w?.useStorageLocations ?: false),
            "confirmSingleExpiry" to (ps["confirmSingleExpiry"] ?: false), "photoMode" to (ps["photoMode"] ?: "off"),
            "photoSlots" to (ps["photoSlots"] ?: emptyList<Any>()), "photoAllowExtra" to (ps["photoAllowExtra"] ?: false),
            "photoMax" to (ps["photoMax"] ?: 10), "quantityEntry" to (ps["quantityEntry"] ?: false),
            "quantityPrefill" to (ps["quantityPrefill"] ?: "full"), "confirmScan" to (ps["confirmScan"] ?: true),
            "guidedPacking" to (ps["guidedPacking"] ?: false), "directPacking" to (picked == null),
            "expirySelectionMode" to (ps["expirySelectionMode"] ?: "ask"),
            "expectedWeightKg" to o.lines.sumOf { l -> (s.article(c.tenantId, l.articleId)?.unitWeightKg ?: 0.0) * l.quantity },
            "recipient" to o.recipient.let { r -> linkedMapOf("name" to r.name, "company" to r.company, "street" to r.street,
                "houseNumber" to null, "postalCode" to r.postalCode, "city" to r.city, "countryCode" to r.country, "phone" to r.phone, "email" to r.email) },
            "items" to items, "nonCollectable" to nc,
            "crates" to o.cratesName?.let { linkedMapOf("count" to o.cratesCount, "name" to it) },
            "draftPackages" to sess.packages)
    }

    /** Picked orders were booked out when picked (nothing to book); the others are booked out here, capped at stock. */
    private fun scanBooking(c: Call, revert: Boolean): Reply {
        val o = order(c) ?: return reply(404, "success" to false, "error" to "Auftrag nicht gefunden")
        val articleId = c.str("articleId") ?: return fail("articleId fehlt")
        val qty = c.int("quantity") ?: 0
        return c.once(c.str("clientRequestId")) {
            if (pickedList(c.state, o) != null) return@once ok("error" to null, "booked" to false, "quantity" to qty, "code" to null,
                "pickPlan" to null, "expiryLots" to null)
            val loc = c.str("locationCode")?.takeIf { it.isNotBlank() }
            if (revert) {
                c.state.book(c.tenantId, "packRevert", articleId, o.warehouseId, loc, c.str("batchNumber"), c.str("expiryDate"), qty, o.orderNumber)
                return@once ok("error" to null, "booked" to true, "quantity" to qty, "pickPlan" to plan(c.state, o, articleId),
                    "expiryLots" to lots(c.state, o, articleId))
            }
            val have = c.state.stockOf(articleId, o.warehouseId, loc)
            if (have <= 0) return@once reply(409, "success" to false, "code" to "no_stock_at_location", "error" to "no_stock_at_location")
            val taken = c.state.bookOutFefo(c.tenantId, "pack", articleId, o.warehouseId, loc, minOf(qty, have), o.orderNumber).sumOf { it.second }
            ok("error" to null, "booked" to true, "quantity" to taken, "code" to null, "remainingLotQuantity" to null,
                "pickPlan" to plan(c.state, o, articleId), "expiryLots" to lots(c.state, o, articleId))
        }
    }

    private fun complete(c: Call): Reply {
        val o = order(c) ?: return reply(404, "success" to false, "error" to "Auftrag nicht gefunden")
        if (completionsDown[c.state] == true) return reply(504, "success" to false, "error" to "gateway_timeout")
        return c.once(c.str("clientRequestId")) {
            val sess = session(c, o.id)
            val pkgs = sess.packages.filter { it["isOpen"] != true }
            if (pkgs.isEmpty()) return@once fail("Kein Packstück erfasst")
            val missing = o.lines.filter { !it.nonCollectable }.groupBy { it.articleId }.mapNotNull { (articleId, ls) ->
                val ordered = ls.sumOf { it.quantity }
                val p = packed(sess, articleId)
                if (p >= ordered) null else {
                    val a = c.state.article(c.tenantId, articleId)
                    linkedMapOf("sku" to a?.sku, "name" to a?.name, "ordered" to ordered, "alreadyShipped" to 0, "packed" to p, "missing" to ordered - p)
                }
            }
            if (missing.isNotEmpty() && !o.allowPartialShipment) return@once fail("Teillieferung für diesen Auftrag nicht freigegeben")
            if (missing.isNotEmpty() && c.bool("partialConfirmed") != true)
                return@once reply(409, "success" to false, "error" to "partial_confirm_required", "missingItems" to missing)
            val shipment = c.state.newId("SHP")
            val out = pkgs.map { p ->
                linkedMapOf("index" to p["index"], "weightKg" to p["weightKg"], "itemCount" to p["itemCount"], "shipmentId" to shipment,
                    "shipmentNumber" to shipment, "trackingNumber" to "00340${shipment.filter { it.isDigit() }}${p["index"]}",
                    "trackingUrl" to null, "labelBase64" to zpl("${o.orderNumber} / ${p["index"]}"), "labelFormat" to "zpl",
                    "printed" to false, "error" to null)
            }
            o.status = if (missing.isEmpty()) "shipped" else "partial"
            sess.holder = null
            c.state.records += Record(shipment, c.tenantId, "shipment", c.state.now(), JsonObject().apply {
                addProperty("orderId", o.id); addProperty("carrier", c.str("carrier")); addProperty("packages", pkgs.size)
            })
            ok("error" to null, "shipMode" to c.str("shipMode"), "shipmentId" to shipment, "shipmentNumber" to shipment,
                "carrier" to c.str("carrier"), "trackingNumber" to out.first()["trackingNumber"], "trackingUrl" to null,
                "labelBase64" to null, "labelFormat" to "zpl", "printed" to false, "packageCount" to out.size,
                "totalWeightKg" to pkgs.sumOf { (it["weightKg"] as? Number)?.toDouble() ?: 0.0 }, "packages" to out)
        }
    }
}
