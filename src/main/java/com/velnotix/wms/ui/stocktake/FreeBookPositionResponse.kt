/*
 * Books one stock count for an article at the state's free location code through the view model's
 * api and returns the raw Retrofit response.
 */
package com.velnotix.wms.ui.stocktake

import de.velnotix.shared.wawi.MdeArticleLookup
import de.velnotix.shared.wawi.StockCountBookRequest
import de.velnotix.shared.wawi.StockCountBookResponse
import de.velnotix.shared.wawi.StocktakeCountBatch
import retrofit2.Response

internal suspend fun StocktakeViewModel.freeBookPositionResponse(
    art: MdeArticleLookup,
    warehouseId: String,
    state: StocktakeUiState,
    batchReq: List<StocktakeCountBatch>?,
    requestId: String?
): Response<StockCountBookResponse> = api.mdeStockCountBook(
    StockCountBookRequest(
        articleId = art.articleId,
        barcode = art.barcode ?: art.articleNumber,
        warehouseId = warehouseId,
        locationCode = state.freeLocationCode,
        countedBatches = batchReq,
        countedQuantity = batchReq?.sumOf { it.quantity },
        clientRequestId = requestId
    )
)
