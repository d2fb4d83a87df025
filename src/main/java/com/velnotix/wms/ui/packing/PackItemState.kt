package com.velnotix.wms.ui.packing

import de.velnotix.shared.wawi.MdePackItemDto
import de.velnotix.shared.wawi.MdePackPackageItemDto

/**
 * State of one order line while packing; totalQty spans earlier packages plus the open one.
 */
data class PackItemState(
    val dto: MdePackItemDto,
    /** Already packed on earlier packages of this order. */
    val packedQty: Int = 0,
    /** Packed on the current, still-open package. */
    val currentQty: Int = 0,
    val unavailable: Boolean = false,
    /**
     * Per-line MHD allocation. Non-empty means the listed lots are packed
     * along with [currentQty]; any remainder is packed without a pinned lot.
     */
    val lotAllocations: List<LotAllocation> = emptyList(),
    /** Serial numbers read on the current package (trackSerial articles). */
    val serials: List<String> = emptyList(),
) {
    val required: Int get() = dto.quantity
    /**
     * Example: 3 packed earlier plus 2 on the open package gives 5.
     */
    val totalQty: Int get() = packedQty + currentQty

    /** Serials still to scan for a trackSerial line on the current package. */
    val serialsMissing: Int
        get() = if (dto.trackSerial) (currentQty - serials.size).coerceAtLeast(0) else 0

    /** Booked shortfall quantity, never negative. */
    val bookedShortfall: Int get() = (dto.shortfallQuantity ?: 0).coerceAtLeast(0)
    val hasShortfall: Boolean get() = bookedShortfall > 0

    /** Nothing packed, no stock on hand (availableStock null/0) and no
     *  positive pick-plan quantity. */
    val outOfStock: Boolean
        get() = totalQty == 0 &&
            (dto.availableStock ?: 0) <= 0 &&
            dto.pickPlan.all { it.quantity <= 0 }

    /** Fully packed or flagged unavailable. */
    val done: Boolean
        get() = unavailable || totalQty >= dto.quantity

    /** Not done, no booked shortfall and out of stock. */
    val nichtGreifbar: Boolean get() = !done && !hasShortfall && outOfStock

    /** Why a line counts as done: "als nicht lieferbar abgehakt — Restmenge
     *  bleibt im Auftrag offen" vs "bereits vollständig". */
    val doneReason: String
        get() = if (totalQty < required && unavailable)
            "als nicht lieferbar abgehakt — Restmenge bleibt im Auftrag offen"
        else
            "bereits vollständig"

    /**
     * Clamped so over-packing yields 0, never negative; required 4 with total 6 gives 0.
     */
    val remaining: Int get() = (required - totalQty).coerceAtLeast(0)

    /** Whether any Soll storage location is a real location, i.e. neither
     *  blank nor the virtual DEFAULT location. */
    val hasRealLocation: Boolean
        get() = dto.storageLocations.any { it.isNotBlank() && !it.equals("DEFAULT", ignoreCase = true) }

    /** The packed quantity is still below the ordered quantity. */
    val isShort: Boolean get() = totalQty < dto.quantity

    /** A line matches the scanned location only against a real Soll
     *  location; a line without any real location matches every code. */
    fun matchesLocation(code: String): Boolean {
        // Same real-location rule as hasRealLocation; keep the two in step.
        val real = dto.storageLocations.filter { it.isNotBlank() && !it.equals("DEFAULT", ignoreCase = true) }
        // A line with no real location never blocks a location scan.
        if (real.isEmpty()) return true
        // Only the scanned code is trimmed; stored locations compare as stored, ignoring case.
        return real.any { it.equals(code.trim(), ignoreCase = true) }
    }

    /** Matches a scanned code against this line: an EAN or SKU match packs
     *  one piece, a packaging barcode packs its factor (at least one);
     *  null when nothing matches. */
    fun matchUnit(code: String): ScanUnit? {
        val candidate = code.trim()
        if (candidate.isEmpty()) return null
        // EAN must match exactly, case included, while SKU and packaging codes ignore case.
        val eanMatch = !dto.ean.isNullOrBlank() && dto.ean == candidate
        val skuMatch = !dto.sku.isNullOrBlank() &&
            dto.sku.equals(candidate, ignoreCase = true)
        if (!eanMatch && !skuMatch) {
            /** No EAN/SKU match: look for a packaging barcode with this code. */
            val packaging = dto.packagingBarcodes.firstOrNull {
                !it.code.isNullOrBlank() && it.code.equals(candidate, ignoreCase = true)
            } ?: return null
            // A packaging factor of 0 or below still packs one piece.
            return ScanUnit(packaging.factor.coerceAtLeast(1), packaging.name)
        }
        return ScanUnit(factor = 1, label = null)
    }

    /** One article's package items: pinned lots first, then the unpinned
     *  remainder at the first Soll location, so the quantities add up to
     *  currentQty. */
    fun toPackageItems(articleId: String): List<MdePackPackageItemDto> {
        // Nothing on the open package means no items, even when lots or serials are set.
        if (currentQty <= 0) return emptyList()
        val pinned = lotAllocations
            .filter { it.quantity > 0 }
            .map {
                // A lot's expiry goes into expiryDate and its batch number into batchNumber.
                MdePackPackageItemDto(
                    articleId = articleId,
                    quantity = it.quantity,
                    expiryDate = it.lot.expiryDate,
                    batchNumber = it.lot.batchNumber,
                    locationCode = it.lot.locationCode,
                    serialNumbers = emptyList(),
                )
            }
        val pinnedSum = pinned.sumOf { it.quantity }
        // Example: currentQty 5 with lots of 2 and 1 leaves 3 for the unpinned item.
        val rest = currentQty - pinnedSum
        val items = buildList {
            addAll(pinned)
            // Also guarantees at least one item before serials are attached.
            if (rest > 0 || isEmpty()) {
                add(
                    MdePackPackageItemDto(
                        articleId = articleId,
                        quantity = rest.coerceAtLeast(0),
                        expiryDate = null,
                        batchNumber = null,
                        locationCode = dto.storageLocations.firstOrNull(),
                        serialNumbers = emptyList(),
                    ),
                )
            }
        }
        /** Serials ride on the first item only. */
        val withSerials = items.mapIndexed { index, item ->
            if (index == 0 && serials.isNotEmpty()) item.copy(serialNumbers = serials) else item
        }
        /** Keep an item only when it carries quantity or it is the sole item. */
        return withSerials.filter { it.quantity > 0 || items.size == 1 }
    }
}
