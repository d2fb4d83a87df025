/*
 * WaWi stand-in: article info (by code / by id), standard, additional and packaging EANs with the 409 conflict body
 * ({error, conflict:{sku, name, source, packagingName}}) and allowDuplicate, packaging presets and units, article
 * images (multipart upload, delete, primary) and the per-user view config of the article info screen.
 */
package de.velnotix.stubs.wawi

import com.google.gson.JsonArray
import com.google.gson.JsonObject

object ArticleRoutes : Routes {

    override fun register(server: WaWiStubServer) {
        // Fixed paths first: "packaging-presets" would also match {barcode}.
        server.route("GET", "mde/article-info/packaging-presets") { c ->
            ok("presets" to (c.state.tenant(c.tenantId)?.packagingPresets ?: emptyList<Any>()))
        }
        server.route("GET", "mde/article-info/by-id/{articleId}") { c ->
            val a = c.state.article(c.tenantId, c.path("articleId")) ?: return@route notFound()
            ok("article" to info(c, a, null))
        }
        server.route("GET", "mde/article-info/{barcode}") { c -> byCode(c) }

        server.route("PUT", "mde/article-info/{articleId}/ean") { c ->
            val a = c.state.article(c.tenantId, c.path("articleId")) ?: return@route notFound()
            if (c.user?.canEditEan != true) return@route forbidden()
            val ean = c.str("ean")?.trim()?.takeIf { it.isNotEmpty() }
            conflict(c, ean, skip = a.id to "article")?.let { return@route it }
            a.ean = ean
            ok("ean" to ean, "jtlSynced" to false, "error" to null, "conflict" to null)
        }
        server.route("PUT", "mde/article-info/packaging-units/{unitId}/ean") { c ->
            val (_, u) = unit(c) ?: return@route notFound()
            if (c.user?.canEditEan != true) return@route forbidden()
            val ean = c.str("ean")?.trim()?.takeIf { it.isNotEmpty() }
            conflict(c, ean, skip = u.id to "packaging")?.let { return@route it }
            u.ean = ean
            ok("ean" to ean, "jtlSynced" to false, "error" to null, "conflict" to null)
        }

        server.route("POST", "mde/article-info/{articleId}/eans") { c ->
            val a = c.state.article(c.tenantId, c.path("articleId")) ?: return@route notFound()
            if (c.user?.canEditEan != true) return@route forbidden()
            val ean = c.str("ean")?.trim().orEmpty()
            if (ean.isEmpty()) return@route fail("EAN fehlt")
            conflict(c, ean, skip = null)?.let { return@route it }
            a.additionalEans += ArticleEan(c.state.newId("ae"), ean, c.str("label"), (a.additionalEans.maxOfOrNull { it.sortOrder } ?: 0) + 1, "mde")
            eanList(a)
        }
        server.route("PUT", "mde/article-info/eans/{eanId}") { c ->
            val (a, e) = additional(c) ?: return@route notFound()
            if (c.user?.canEditEan != true) return@route forbidden()
            val ean = c.str("ean")?.trim().orEmpty()
            if (ean.isEmpty()) return@route fail("EAN fehlt")
            conflict(c, ean, skip = e.id to "additional")?.let { return@route it }
            e.ean = ean; e.label = c.str("label")
            eanList(a)
        }
        server.route("DELETE", "mde/article-info/eans/{eanId}") { c ->
            val (a, e) = additional(c) ?: return@route notFound()
            if (c.user?.canEditEan != true) return@route forbidden()
            a.additionalEans.remove(e)
            eanList(a)
        }
        server.route("POST", "mde/article-info/eans/{eanId}/set-primary") { c ->
            val (a, e) = additional(c) ?: return@route notFound()
            if (c.user?.canEditEan != true) return@route forbidden()
            // The old standard EAN takes the entry's place among the additional ones.
            val old = a.ean
            a.ean = e.ean
            if (old.isNullOrEmpty()) a.additionalEans.remove(e) else { e.ean = old; e.label = "Vorherige Standard-EAN"; e.source = "mde" }
            eanList(a, newPrimary = a.ean)
        }

        server.route("POST", "mde/article-info/{articleId}/packaging-units") { c ->
            val a = c.state.article(c.tenantId, c.path("articleId")) ?: return@route notFound()
            if (c.user?.canEditEan != true) return@route forbidden()
            val qty = c.double("quantityPerUnit")
            if (qty == null || qty <= 1.0) return@route fail("Menge muss größer als 1 sein")
            val ean = c.str("ean")?.trim()?.takeIf { it.isNotEmpty() }
            conflict(c, ean, skip = null)?.let { return@route it }
            val u = PackagingUnit(c.state.newId("pu"), c.str("name")?.takeIf { it.isNotBlank() } ?: "Gebinde", null, qty, ean)
            a.packagingUnits += u
            ok("packagingUnitId" to u.id, "jtlSynced" to false)
        }
        server.route("PUT", "mde/article-info/packaging-units/{unitId}") { c ->
            val (_, u) = unit(c) ?: return@route notFound()
            if (c.user?.canEditEan != true) return@route forbidden()
            val qty = c.double("quantityPerUnit")
            if (qty != null && qty <= 1.0) return@route fail("Menge muss größer als 1 sein")
            val ean = c.str("ean")?.trim()?.takeIf { it.isNotEmpty() }
            conflict(c, ean, skip = u.id to "packaging")?.let { return@route it }
            c.str("name")?.takeIf { it.isNotBlank() }?.let { u.name = it }
            qty?.let { u.quantityPerUnit = it }
            u.ean = ean
            ok("packagingUnitId" to u.id, "jtlSynced" to false)
        }
        server.route("DELETE", "mde/article-info/packaging-units/{unitId}") { c ->
            val (a, u) = unit(c) ?: return@route notFound()
            if (c.user?.canEditEan != true) return@route forbidden()
            a.packagingUnits.remove(u)
            ok("packagingUnitId" to u.id, "jtlSynced" to false)
        }

        server.route("POST", "mde/article-info/{articleId}/image") { c ->
            val a = c.state.article(c.tenantId, c.path("articleId")) ?: return@route notFound()
            if (c.user?.canEditImages != true) return@route forbidden()
            // Multipart: the file must come in the part named "image".
            val head = Regex("name=\"image\"; filename=\"([^\"]*)\"").find(c.rawBody) ?: return@route reply(400, "success" to false, "error" to "Kein Bild im Feld \"image\"")
            val id = c.state.newId("img")
            // The URL is made up from the new id and the uploaded file name under the reserved
            // .test domain, so it never resolves, and the image bytes in the body are not kept. An
            // image store that serves uploads returns an address where the file can be loaded.
            a.images += ArticleImage(id, "https://img.velnotix.test/upload/$id-${head.groupValues[1]}", null,
                isPrimary = a.images.none { it.isPrimary }, sortOrder = (a.images.maxOfOrNull { it.sortOrder } ?: -1) + 1)
            ok("message" to "Bild gespeichert", "imageId" to id)
        }
        server.route("DELETE", "mde/article-info/images/{imageId}") { c ->
            val (a, img) = image(c) ?: return@route notFound()
            if (c.user?.canEditImages != true) return@route forbidden()
            a.images.remove(img)
            if (img.isPrimary) a.images.firstOrNull()?.isPrimary = true
            ok()
        }
        server.route("POST", "mde/article-info/images/{imageId}/primary") { c ->
            val (a, img) = image(c) ?: return@route notFound()
            if (c.user?.canEditImages != true) return@route forbidden()
            a.images.forEach { it.isPrimary = it === img }
            ok()
        }

        // View config: the tenant keeps per module {factoryDefault, userViews[{id, userId, name, is_default, config}]};
        // a user gets back only their own views.
        server.route("GET", "view-config/{module}") { c ->
            val m = module(c)
            val mine = JsonArray().apply { m.getAsJsonArray("userViews").filter { it.str("userId") == c.user?.id }.forEach { add(it) } }
            Reply(200, JsonObject().apply { addProperty("module", c.path("module")); add("userViews", mine); add("factoryDefault", m.get("factoryDefault")) })
        }
        server.route("POST", "view-config/{module}") { c ->
            val m = module(c)
            val views = m.getAsJsonArray("userViews")
            val name = c.str("name") ?: return@route fail("Name fehlt")
            val isDefault = c.bool("isDefault", "is_default") ?: true
            val existing = views.map { it.asJsonObject }.firstOrNull { v ->
                v.str("userId") == c.user?.id && (v.str("id") == (c.str("id") ?: "") || v.str("name") == name)
            }
            val view = existing ?: JsonObject().apply { addProperty("id", c.state.newId("view")); addProperty("userId", c.user?.id); views.add(this) }
            if (isDefault) views.filter { it.str("userId") == c.user?.id }.forEach { it.asJsonObject.addProperty("is_default", false) }
            view.addProperty("name", name)
            view.addProperty("is_default", isDefault)
            view.add("config", c.el("config") ?: JsonObject())
            ok("id" to view.str("id"))
        }
    }

    private fun notFound() = reply(404, "success" to false, "error" to "Eintrag nicht gefunden")
    private fun forbidden() = reply(403, "success" to false, "error" to "Keine Berechtigung", "code" to "forbidden")

    private fun byCode(c: Call): Reply {
        val code = c.path("barcode").trim()
        c.state.resolve(c.tenantId, code)?.let { r ->
            return ok("article" to info(c, r.article, code, packaging = r.unit?.let { code }), "multipleMatches" to false)
        }
        // No exact code: a name/SKU fragment may match several articles, which come back as a list to pick from.
        val hits = c.state.articles.filter { a ->
            a.tenantId == c.tenantId && code.length >= 3 && (a.name.contains(code, ignoreCase = true) || a.sku.contains(code, ignoreCase = true))
        }
        val wid = c.state.warehouseOrDefault(c.tenantId, c.query("warehouseId"))?.id
        return when (hits.size) {
            0 -> reply(404, "success" to false, "error" to "Artikel nicht gefunden")
            1 -> ok("article" to info(c, hits[0], code), "multipleMatches" to false)
            else -> ok("multipleMatches" to true, "matches" to hits.map { a ->
                linkedMapOf("articleId" to a.id, "sku" to a.sku, "name" to a.name, "ean" to a.ean,
                    "stock" to (wid?.let { c.state.stockOf(a.id, it) } ?: c.state.stockAll(a.id)), "sellingPrice" to a.sellingPrice)
            })
        }
    }

    /**
     * The 409 answer when ean is already held by another article, additional EAN or packaging unit (skip = the
     * entry being edited, as id to source). allowDuplicate=true in the body saves anyway; null: no conflict.
     */
    private fun conflict(c: Call, ean: String?, skip: Pair<String, String>?): Reply? {
        if (ean == null || c.bool("allowDuplicate") == true) return null
        for (a in c.state.articles.filter { it.tenantId == c.tenantId }) {
            fun hit(source: String, packagingName: String? = null) = reply(409, "success" to false, "error" to "EAN $ean ist bereits vergeben",
                "code" to "ean_conflict", "conflict" to linkedMapOf("sku" to a.sku, "name" to a.name, "source" to source, "packagingName" to packagingName))
            if (a.ean == ean && skip != (a.id to "article")) return hit("article")
            a.additionalEans.firstOrNull { it.ean == ean && skip != (it.id to "additional") }?.let { return hit("additional") }
            a.packagingUnits.firstOrNull { it.ean == ean && skip != (it.id to "packaging") }?.let { return hit("packaging", it.name) }
        }
        return null
    }

    private fun additional(c: Call): Pair<Article, ArticleEan>? = c.state.articles.filter { it.tenantId == c.tenantId }
        .firstNotNullOfOrNull { a -> a.additionalEans.firstOrNull { it.id == c.path("eanId") }?.let { a to it } }
    private fun unit(c: Call): Pair<Article, PackagingUnit>? = c.state.articles.filter { it.tenantId == c.tenantId }
        .firstNotNullOfOrNull { a -> a.packagingUnits.firstOrNull { it.id == c.path("unitId") }?.let { a to it } }
    private fun image(c: Call): Pair<Article, ArticleImage>? = c.state.articles.filter { it.tenantId == c.tenantId }
        .firstNotNullOfOrNull { a -> a.images.firstOrNull { it.id == c.path("imageId") }?.let { a to it } }

    private fun eans(a: Article): List<Map<String, Any?>> =
        listOfNotNull(a.ean?.let { linkedMapOf("id" to "${a.id}-primary", "ean" to it, "label" to null, "isPrimary" to true, "sortOrder" to 0,
            "source" to "jtl", "syncStatus" to "synced", "syncError" to null) }) +
            a.additionalEans.sortedBy { it.sortOrder }.map {
                linkedMapOf("id" to it.id, "ean" to it.ean, "label" to it.label, "isPrimary" to false, "sortOrder" to it.sortOrder,
                    "source" to it.source, "syncStatus" to if (it.source == "mde") "pending" else "synced", "syncError" to null)
            }

    private fun eanList(a: Article, newPrimary: String? = null) = ok("eans" to eans(a), "newPrimary" to newPrimary, "jtlSynced" to false)

    private fun module(c: Call): JsonObject {
        val t = c.state.tenant(c.tenantId) ?: Tenant()
        val m = (t.viewConfigs[c.path("module")]?.let { WaWiStubServer.GSON.toJsonTree(it) }?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject())
        if (!m.has("userViews") || !m.get("userViews").isJsonArray) m.add("userViews", JsonArray())
        t.viewConfigs[c.path("module")] = m
        return m
    }

    /** MdeArticleInfo as the app reads it; stock of the given warehouse (else the default one) and per warehouse. */
    private fun info(c: Call, a: Article, scanned: String?, packaging: String? = null): Map<String, Any?> {
        val s = c.state
        val mine = s.warehouses.filter { it.tenantId == c.tenantId }
        val w = s.warehouseOrDefault(c.tenantId, c.query("warehouseId"))
        val lots = s.stock.filter { it.articleId == a.id && it.quantity > 0 && mine.any { m -> m.id == it.warehouseId } }
        val open = setOf("open", "picking", "picked", "packing")
        val reserved = s.orders.filter { it.tenantId == c.tenantId && it.status in open && (w == null || it.warehouseId == w.id) }
            .sumOf { o -> o.lines.filter { it.articleId == a.id }.sumOf { it.quantity } }
        val total = w?.let { s.stockOf(a.id, it.id) } ?: s.stockAll(a.id)
        val sale = s.orders.filter { o -> o.tenantId == c.tenantId && o.lines.any { it.articleId == a.id } }.maxByOrNull { it.createdAt }
        val receipt = s.movements.filter { it.articleId == a.id && it.type in setOf("receipt", "supplierReceipt") && it.delta > 0 }.maxByOrNull { it.at }
        val user = c.user
        return linkedMapOf(
            "articleId" to a.id, "scannedBarcode" to scanned, "scannedPackagingBarcode" to packaging,
            "identity" to linkedMapOf("sku" to a.sku, "name" to a.name, "ean" to a.ean, "manufacturerSku" to a.manufacturerSku,
                "status" to a.status, "condition" to a.condition?.let { mapOf("code" to it, "name" to if (it == "new") "Neu" else it) },
                "requiresExpiry" to a.requiresExpiry),
            "eans" to eans(a),
            "images" to a.images.sortedBy { it.sortOrder }.map {
                linkedMapOf("id" to it.id, "url" to it.url, "thumbnailUrl" to it.thumbnailUrl, "isPrimary" to it.isPrimary, "sortOrder" to it.sortOrder)
            },
            "prices" to linkedMapOf("sellingPrice" to a.sellingPrice, "vatRate" to a.vatRate, "specialPrice" to a.specialPrice,
                "specialPriceActive" to (a.specialPrice != null)),
            "customerGroupPrices" to a.customerGroupPrices.map { linkedMapOf("name" to it["group"], "priceGross" to it["price"]) },
            "tierPrices" to a.tierPrices.map { linkedMapOf("minQuantity" to (it["fromQuantity"] as? Number)?.toInt(), "priceGross" to it["price"]) },
            "packagingUnits" to a.packagingUnits.map {
                linkedMapOf("id" to it.id, "name" to it.name, "shortName" to it.shortName, "quantityPerUnit" to it.quantityPerUnit,
                    "ean" to it.ean, "sellingPrice" to it.price, "source" to "jtl", "isBaseUnit" to it.isBaseUnit, "eanSyncStatus" to "synced")
            },
            "stock" to linkedMapOf("total" to total, "available" to (total - reserved).coerceAtLeast(0), "orderedStock" to a.orderedQuantity,
                "reservedStock" to reserved, "byWarehouse" to mine.map { linkedMapOf("name" to it.name, "code" to it.code, "quantity" to s.stockOf(a.id, it.id)) }),
            "locations" to lots.filter { it.locationCode != null }.groupBy { it.warehouseId to it.locationCode!! }.map { (k, l) ->
                linkedMapOf("code" to k.second, "name" to s.location(k.first, k.second)?.name,
                    "warehouseName" to mine.firstOrNull { it.id == k.first }?.name, "quantity" to l.sumOf { it.quantity })
            },
            "expiry" to lots.filter { it.batchNumber != null || it.expiryDate != null }.sortedBy { it.expiryDate ?: "9999" }.map {
                linkedMapOf("batchNumber" to it.batchNumber, "expiryDate" to it.expiryDate, "locationCode" to it.locationCode, "quantity" to it.quantity)
            },
            "lastSale" to sale?.let { o -> linkedMapOf("date" to o.createdAt, "quantity" to o.lines.filter { it.articleId == a.id }.sumOf { it.quantity },
                "orderNumber" to o.orderNumber, "channel" to o.channel) },
            "lastReceipt" to receipt?.let { linkedMapOf("date" to it.at, "quantity" to it.delta, "reference" to it.ref, "referenceType" to it.type) },
            "permissions" to linkedMapOf("canEditEan" to (user?.canEditEan == true), "canEditPackagingEan" to (user?.canEditEan == true),
                "canEditImages" to (user?.canEditImages == true)),
        )
    }
}
