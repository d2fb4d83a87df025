/*
 * Asks the view model's api to complete one stocktake and returns the raw Retrofit response.
 */
package com.velnotix.wms.ui.stocktake

import de.velnotix.shared.wawi.StocktakeCompleteResponse
import retrofit2.Response

private suspend fun StocktakeViewModel.completeStocktakeResponse(
    stocktakeId: String
): Response<StocktakeCompleteResponse> = api.completeStocktake(stocktakeId)
