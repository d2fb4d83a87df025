package com.velnotix.wms.ui.picking

import de.velnotix.shared.wawi.MdePickItemRequest
import de.velnotix.shared.wawi.MdeSimpleResponse
import de.velnotix.shared.wawi.WaWiApiService
import retrofit2.Response

/**
 * Meldet den neuen Pick-Stand einer Position an den Server.
 * Bei Fehlmenge wird "shortage" als Grund mitgeschickt.
 */
internal suspend fun WaWiApiService.requestPickItem(
    plId: String,
    item: PickItemState,
    neuerStand: Int,
    shortfall: Boolean,
    expiry: String?,
    batch: String?,
    serials: List<String>,
    requestId: String,
): Response<MdeSimpleResponse> = pickPickingListItem(
    plId,
    MdePickItemRequest(
        item.dto.itemId,
        neuerStand,
        item.dto.articleId,
        if (shortfall) "shortage" else null,
        bestBefore = expiry,
        batchNumber = batch,
        serialNumbers = serials,
        storageLocationCode = item.dto.storageLocation,
        clientRequestId = requestId,
    ),
)
