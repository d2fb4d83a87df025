/*
 * Turns a list of edited stocktake items into one count request for the given stocktake, sends it
 * through the view model's api and returns the raw Retrofit response. Each edit becomes exactly
 * one entry, in the same order.
 */
package com.velnotix.wms.ui.stocktake

import de.velnotix.shared.wawi.StocktakeCountBatch
import de.velnotix.shared.wawi.StocktakeCountEntry
import de.velnotix.shared.wawi.StocktakeCountRequest
import de.velnotix.shared.wawi.StocktakeCountResponse
import retrofit2.Response

internal suspend fun StocktakeViewModel.countStocktakeItemsResponse(
    stocktakeId: String,
    changed: List<StocktakeItemEdit>
): Response<StocktakeCountResponse> = api.countStocktakeItems(
    stocktakeId,
    StocktakeCountRequest(
        counts = changed.map {
            // A null counted quantity is sent as 0 rather than left out.
            StocktakeCountEntry(
                itemId = it.itemId,
                countedQuantity = it.countedQuantity ?: 0,
                batchNumber = it.batchNumber,
                expiryDate = it.expiryDate,
                serialNumbers = it.serialNumbers.takeIf(List<String>::isNotEmpty),
                batches = it.countedBatches.takeIf(List<com.velnotix.wms.ui.stocktake.CountedBatch>::isNotEmpty)?.map { batch ->
                    StocktakeCountBatch(
                        quantity = batch.quantity,
                        batchNumber = batch.batchNumber,
                        expiryDate = batch.expiryDate
                    )
                },
                secondCountQuantity = it.secondCountQuantity,
                // Leere Lagerorte und den Platzhalter "DEFAULT" nicht übertragen
                storageLocationCode = it.storageLocationCode?.takeIf { code -> code.isNotBlank() && !code.equals("DEFAULT", ignoreCase = true) }
            )
        }
    )
)
