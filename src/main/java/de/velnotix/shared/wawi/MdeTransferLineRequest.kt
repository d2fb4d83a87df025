/*
 * Pairs one barcode with its quantity; nothing here validates either value.
 */
package de.velnotix.shared.wawi

data class MdeTransferLineRequest(
    val barcode: String,
    val quantity: Int
)
