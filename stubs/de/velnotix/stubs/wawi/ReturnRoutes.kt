/* WaWi stand-in: return acceptance and supplier order receiving. */
package de.velnotix.stubs.wawi

object ReturnRoutes : Routes {
    private val OPEN_RETURN = setOf("open", "announced", "in_progress")
    private val OPEN_SUPPLIER_ORDER = setOf("open", "partially_received")

    override fun register(server: WaWiStubServer) {
        server.route("GET", "mde/returns/lookup") { c ->
            val q = c.query("q")?.trim().orEmpty()
            val r = c.state.returns.firstOrNull { r ->
                r.tenantId == c.tenantId && listOfNotNull(r.returnNumber, r.rmaNumber, r.orderNumber).any { it.equals(q, ignoreCase = true) }
            } ?: return@route fail("Retoure nicht gefunden: $q", "return" to null)
            ok("return" to summary(r), "error" to null)
        }
        server.route("GET", "mde/returns/{id}") { c ->
            val r = returnCase(c) ?: return@route fail("Retoure nicht gefunden", "return" to null)
            ok("return" to summary(r).apply {
                put("notes", r.notes); put("photoCount", r.photos.size)
                put("items", r.items.map {
                    linkedMapOf("id" to it.id, "sku" to it.sku, "name" to it.name, "quantityExpected" to it.quantityExpected,
                        "quantityReceived" to it.quantityReceived, "quantityApproved" to it.quantityApproved,
                        "conditionReceived" to it.conditionReceived, "conditionNotes" to it.conditionNotes,
                        "reason" to it.reason, "serialNumber" to it.serialNumber)
                })
            }, "error" to null)
        }
        server.route("POST", "mde/returns/{id}/receive") { c ->
            val r = returnCase(c) ?: return@route fail("Retoure nicht gefunden")
            if (r.status !in OPEN_RETURN) return@route fail("Retoure ist bereits abgeschlossen (${r.status})")
            val lines = c.array("items")
            for (l in lines) {
                val item = r.items.firstOrNull { it.id == l.str("id") } ?: return@route fail("Position nicht gefunden: ${l.str("id")}")
                l.int("quantityReceived")?.let { item.quantityReceived = it }
                l.str("conditionReceived")?.let { item.conditionReceived = it }
                item.conditionNotes = l.str("conditionNotes")
            }
            r.status = "received"
            ok("status" to r.status, "error" to null)
        }
        server.route("POST", "mde/returns/{id}/photo") { c ->
            val r = returnCase(c) ?: return@route fail("Retoure nicht gefunden")
            c.once(c.str("clientRequestId")) {
                val data = c.str("imageData").orEmpty()
                if (!data.startsWith("data:image/")) return@once fail("Kein Bild")
                val id = c.state.newId("photo")
                val fileName = "$id.jpg"
                r.photos += mutableMapOf("id" to id, "fileName" to fileName, "imageType" to c.str("imageType"),
                    "returnItemId" to c.str("returnItemId"), "description" to c.str("description"))
                ok("id" to id, "fileName" to fileName, "filePath" to "returns/${r.id}/$fileName", "error" to null)
            }
        }

        server.route("GET", "mde/supplier-orders/lookup") { c ->
            val q = c.query("q")?.trim().orEmpty()
            val o = c.state.supplierOrders.firstOrNull { o ->
                o.tenantId == c.tenantId && o.status in OPEN_SUPPLIER_ORDER &&
                    (o.orderNumber.equals(q, ignoreCase = true) || o.deliveryReferences.any { it.equals(q, ignoreCase = true) })
            } ?: return@route fail("Keine offene Bestellung gefunden: $q", "order" to null)
            ok("order" to orderSummary(o), "error" to null)
        }
        server.route("GET", "mde/supplier-orders") { c ->
            val wid = c.query("warehouseId")
            ok("orders" to c.state.supplierOrders.filter {
                it.tenantId == c.tenantId && it.status in OPEN_SUPPLIER_ORDER && (wid == null || it.warehouseId == wid)
            }.map { orderSummary(it) }, "error" to null)
        }
        server.route("GET", "mde/supplier-orders/{id}") { c ->
            val o = supplierOrder(c) ?: return@route fail("Bestellung nicht gefunden", "order" to null)
            ok("order" to orderSummary(o).apply {
                put("notes", o.notes)
                put("items", o.items.map {
                    linkedMapOf("id" to it.id, "articleId" to it.articleId, "sku" to it.sku, "name" to it.name,
                        "orderedQuantity" to it.orderedQuantity, "receivedQuantity" to it.receivedQuantity,
                        "openQuantity" to (it.orderedQuantity - it.receivedQuantity).coerceAtLeast(0),
                        "unitPrice" to it.unitPrice, "mapped" to it.mapped)
                })
            }, "error" to null)
        }
        server.route("POST", "mde/supplier-orders/{id}/receive") { c ->
            val o = supplierOrder(c) ?: return@route fail("Bestellung nicht gefunden")
            if (o.status !in OPEN_SUPPLIER_ORDER) return@route fail("Bestellung ist nicht offen (${o.status})")
            val s = c.state
            val warehouseId = c.str("warehouseId") ?: o.warehouseId
            val lines = c.array("lines")
            // Check every line before booking any, so a refusal changes nothing.
            for (l in lines) {
                val item = o.items.firstOrNull { it.id == l.str("purchaseOrderItemId") }
                    ?: return@route fail("Position nicht gefunden: ${l.str("purchaseOrderItemId")}")
                if (!item.mapped || item.articleId == null) return@route fail("Position ${item.sku} ist keinem Artikel zugeordnet")
                val art = s.article(c.tenantId, item.articleId) ?: return@route fail("Artikel nicht gefunden: ${item.sku}")
                if (art.requiresBatch && l.str("batchNumber").isNullOrBlank()) return@route fail("Charge fehlt für ${art.sku}")
                if (art.requiresExpiry && l.str("bestBefore").isNullOrBlank()) return@route fail("MHD fehlt für ${art.sku}")
                if ((l.int("quantity") ?: 0) <= 0) return@route fail("Menge fehlt für ${art.sku}")
            }
            val receiptId = s.newId("gr")
            for (l in lines) {
                val item = o.items.first { it.id == l.str("purchaseOrderItemId") }
                val qty = l.int("quantity")!!
                val loc = l.str("storageLocationCode")
                s.book(c.tenantId, "supplierReceipt", item.articleId!!, warehouseId, loc, l.str("batchNumber"), l.str("bestBefore"), qty, receiptId)
                val serials = if (l.isJsonObject && l.asJsonObject.get("serialNumbers")?.isJsonArray == true) l.asJsonObject.getAsJsonArray("serialNumbers") else null
                serials?.forEach { s.serials += SerialUnit(item.articleId!!, warehouseId, loc, it.asString, l.str("batchNumber"), l.str("bestBefore")) }
                item.receivedQuantity += qty
            }
            o.status = if (o.items.all { !it.mapped || it.receivedQuantity >= it.orderedQuantity }) "received" else "partially_received"
            c.str("deliveryNoteNumber")?.let { o.deliveryReferences += it }
            ok("goodsReceiptId" to receiptId, "linesBooked" to lines.size(), "error" to null)
        }
    }

    private fun returnCase(c: Call): ReturnCase? = c.state.returns.firstOrNull { it.tenantId == c.tenantId && it.id == c.path("id") }
    private fun supplierOrder(c: Call): SupplierOrder? = c.state.supplierOrders.firstOrNull { it.tenantId == c.tenantId && it.id == c.path("id") }

    private fun summary(r: ReturnCase): LinkedHashMap<String, Any?> = linkedMapOf(
        "id" to r.id, "returnNumber" to r.returnNumber, "rmaNumber" to r.rmaNumber, "returnType" to r.returnType,
        "status" to r.status, "orderNumber" to r.orderNumber, "customerName" to r.customerName,
        "customerEmail" to r.customerEmail, "createdAt" to r.createdAt)

    private fun orderSummary(o: SupplierOrder): LinkedHashMap<String, Any?> = linkedMapOf(
        "id" to o.id, "orderNumber" to o.orderNumber, "supplierName" to o.supplierName, "status" to o.status,
        "orderDate" to o.orderDate, "expectedDeliveryDate" to o.expectedDeliveryDate, "itemCount" to o.items.size,
        "openQuantity" to o.items.sumOf { (it.orderedQuantity - it.receivedQuantity).coerceAtLeast(0) })
}
