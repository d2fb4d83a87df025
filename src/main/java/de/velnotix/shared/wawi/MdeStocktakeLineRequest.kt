/*
 * One entry in a stocktake create request's lines: a barcode and the quantity counted for it.
 */
package de.velnotix.shared.wawi

data class MdeStocktakeLineRequest(
    val barcode: String,
    val countedQuantity: Int
)
