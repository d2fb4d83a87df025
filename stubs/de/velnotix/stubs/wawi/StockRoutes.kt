/* WaWi stand-in: goods receipt, transfer, stock correction, and the adjustment screen's ean-not-required call (its other EAN calls are in ArticleRoutes). */
package de.velnotix.stubs.wawi

import com.google.gson.JsonElement

object StockRoutes : Routes {
    override fun register(server: WaWiStubServer) {
        server.route("POST", "mde/receipts") { c -> c.once(requestId(c)) { receipt(c) } }
        server.route("POST", "mde/transfers") { c -> c.once(requestId(c)) { transfer(c) } }
        server.route("POST", "mde/corrections") { c -> c.once(requestId(c)) { correction(c) } }
        server.route("PUT", "mde/article-info/{articleId}/ean-not-required") { c ->
            val a = c.state.article(c.tenantId, c.path("articleId")) ?: return@route reply(404, "success" to false, "error" to "Artikel nicht gefunden")
            if (c.user?.canEditEan == false) return@route forbidden()
            a.eanNotRequired = c.bool("eanNotRequired") ?: true
            ok("eanNotRequired" to a.eanNotRequired, "error" to null)
        }
    }

    private fun requestId(c: Call) = c.str("clientRequestId", "idempotencyKey", "requestId")
    private fun forbidden() = reply(403, "success" to false, "error" to "Keine Berechtigung zum Ändern von Artikeln")

    /** One request line, resolved: article, pieces (a packaging EAN counts its units), tracking data. */
    private class Line(val barcode: String, val resolved: StubState.Resolved, val pieces: Int, val location: String?,
                       val batch: String?, val expiry: String?, val serials: List<String>)

    /** Resolves every line first, so a refused booking changes nothing. Returns the lines or the refusal. */
    private fun lines(c: Call, w: Warehouse, requireLocation: Boolean): Pair<List<Line>?, Reply?> {
        val arr = c.array("lines")
        if (arr.size() == 0) return null to fail("Keine Positionen")
        val out = arr.map { el: JsonElement ->
            val barcode = el.str("barcode").orEmpty()
            val r = c.state.resolve(c.tenantId, barcode) ?: return null to fail("Artikel unbekannt: $barcode")
            val qty = el.int("quantity") ?: 0
            if (qty <= 0) return null to fail("Menge muss > 0 sein ($barcode)")
            val loc = el.str("storageLocationCode")?.takeIf { it.isNotBlank() }
            if (loc != null && c.state.location(w.id, loc) == null) return null to fail("Lagerplatz „$loc“ ist in diesem Lager nicht gepflegt.")
            if (requireLocation && loc == null && w.useStorageLocations) return null to fail("Lagerplatz fehlt ($barcode)")
            val serials = if (el.isJsonObject && el.asJsonObject.get("serialNumbers")?.isJsonArray == true)
                el.asJsonObject.getAsJsonArray("serialNumbers").map { it.asString } else emptyList()
            Line(barcode, r, (qty * r.factor).toInt(), loc, el.str("batchNumber"), el.str("bestBefore", "bestBeforeDate", "expiryDate"), serials)
        }
        return out to null
    }

    private fun receipt(c: Call): Reply {
        val s = c.state
        val w = s.warehouseOrDefault(c.tenantId, c.str("warehouseId")) ?: return fail("Lager nicht gefunden")
        val (lines, refused) = lines(c, w, requireLocation = true)
        if (lines == null) return refused!!
        lines.firstOrNull { it.resolved.article.requiresSerial && it.serials.size != it.pieces }
            ?.let { return fail("Seriennummern fehlen (${it.barcode})") }
        val id = s.newId("rcpt")
        for (l in lines) {
            val a = l.resolved.article
            s.book(c.tenantId, "receipt", a.id, w.id, l.location, l.batch, l.expiry, l.pieces, id)
            l.serials.forEach { s.serials += SerialUnit(a.id, w.id, l.location, it, l.batch, l.expiry) }
        }
        s.records += Record(id, c.tenantId, "receipt", s.now(), c.json)
        return ok("receiptId" to id, "totalLines" to lines.size, "totalQuantity" to lines.sumOf { it.pieces }, "error" to null)
    }

    /** Free-text warehouse from the transfer screen: id, code or name. */
    private fun warehouseByText(c: Call, text: String?): Warehouse? = text?.trim()?.takeIf { it.isNotEmpty() }?.let { t ->
        c.state.warehouses.filter { it.tenantId == c.tenantId }
            .firstOrNull { it.id == t || it.code.equals(t, ignoreCase = true) || it.name.equals(t, ignoreCase = true) }
    }

    private fun transfer(c: Call): Reply {
        val s = c.state
        val from = warehouseByText(c, c.str("fromWarehouse")) ?: return fail("Quelllager „${c.str("fromWarehouse").orEmpty()}“ nicht gefunden")
        val to = warehouseByText(c, c.str("toWarehouse")) ?: return fail("Ziellager „${c.str("toWarehouse").orEmpty()}“ nicht gefunden")
        if (from.id == to.id) return fail("Quell- und Ziellager sind gleich")
        val (lines, refused) = lines(c, from, requireLocation = false)
        if (lines == null) return refused!!
        // Several lines of one article are checked together against the source stock.
        lines.groupBy { it.resolved.article }.forEach { (a, ls) ->
            val have = s.stockOf(a.id, from.id)
            if (ls.sumOf { it.pieces } > have) return fail("Nicht genug Bestand: ${a.sku} (verfügbar $have)")
        }
        val id = s.newId("trf")
        for (l in lines) {
            val a = l.resolved.article
            for ((lot, n) in s.bookOutFefo(c.tenantId, "transfer", a.id, from.id, null, l.pieces, id)) {
                val loc = lot.locationCode?.takeIf { to.useStorageLocations && s.location(to.id, it) != null }
                s.book(c.tenantId, "transfer", a.id, to.id, loc, lot.batchNumber, lot.expiryDate, n, id)
            }
            s.serials.filter { it.articleId == a.id && it.warehouseId == from.id }.take(l.pieces)
                .forEach { it.warehouseId = to.id; it.locationCode = null }
        }
        s.records += Record(id, c.tenantId, "transfer", s.now(), c.json)
        return ok("transferId" to id, "totalLines" to lines.size, "totalQuantity" to lines.sumOf { it.pieces }, "error" to null)
    }

    private fun correction(c: Call): Reply {
        val s = c.state
        val w = s.warehouseOrDefault(c.tenantId, c.str("warehouseId")) ?: return fail("Lager nicht gefunden")
        val plus = when (c.str("direction")) { "plus" -> true; "minus" -> false; else -> return fail("Richtung fehlt (plus/minus)") }
        val (lines, refused) = lines(c, w, requireLocation = plus)
        if (lines == null) return refused!!
        for (l in lines) {
            val a = l.resolved.article
            if (a.requiresSerial && l.serials.size != l.pieces) return fail("Bitte ${l.pieces} Seriennummer(n) angeben (${l.barcode})")
            if (!plus) {
                l.serials.firstOrNull { sn -> s.serials.none { it.articleId == a.id && it.warehouseId == w.id && it.serialNumber == sn } }
                    ?.let { return fail("Seriennummer nicht im Bestand: $it") }
                val have = matching(s, a.id, w.id, l).sumOf { it.quantity }
                if (l.pieces > have) return fail("Nicht genug Bestand: ${a.sku} (verfügbar $have)")
            }
        }
        val id = s.newId("corr")
        val newStock = linkedMapOf<String, Int>()
        for (l in lines) {
            val a = l.resolved.article
            if (plus) {
                s.book(c.tenantId, "correction", a.id, w.id, l.location, l.batch, l.expiry, l.pieces, id)
                l.serials.forEach { s.serials += SerialUnit(a.id, w.id, l.location, it, l.batch, l.expiry) }
            } else {
                var left = l.pieces
                for (lot in matching(s, a.id, w.id, l)) {
                    val n = minOf(left, lot.quantity)
                    if (n > 0) s.book(c.tenantId, "correction", a.id, w.id, lot.locationCode, lot.batchNumber, lot.expiryDate, -n, id)
                    left -= n
                }
                s.serials.removeAll { it.articleId == a.id && it.warehouseId == w.id && it.serialNumber in l.serials }
            }
            newStock[l.barcode] = s.stockOf(a.id, w.id)
        }
        s.records += Record(id, c.tenantId, "correction", s.now(), c.json)
        return ok("correctionId" to id, "direction" to c.str("direction"), "reason" to (c.str("reason") ?: "other"),
            "totalLines" to lines.size, "totalQuantity" to lines.sumOf { it.pieces }, "error" to null,
            "newStock" to newStock.values.lastOrNull(), "newStockByBarcode" to newStock)
    }

    /** Lots a minus booking may take from: those matching the given location, batch and best-before (FEFO). */
    private fun matching(s: StubState, articleId: String, warehouseId: String, l: Line): List<StockLot> =
        s.lots(articleId, warehouseId, l.location).filter { lot ->
            (l.batch.isNullOrBlank() || lot.batchNumber == l.batch) && (l.expiry.isNullOrBlank() || lot.expiryDate == l.expiry)
        }
}
