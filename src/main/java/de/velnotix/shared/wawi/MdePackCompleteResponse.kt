/*
 * Holds the outcome of a pack-complete call: a success flag, error text, shipment and tracking
 * details, label data and per-package results.
 */
package de.velnotix.shared.wawi

/**
 * Every field has a default, so an instance built with no arguments reads as unsuccessful,
 * unprinted, with zero packages, zero weight and an empty package list.
 */
data class MdePackCompleteResponse(
    val success: Boolean = false,
    val error: String? = null,
    val shipMode: String? = null,
    val shipmentId: String? = null,
    val shipmentNumber: String? = null,
    val carrier: String? = null,
    val trackingNumber: String? = null,
    val trackingUrl: String? = null,
    val labelBase64: String? = null,
    val labelFormat: String? = null,
    val printed: Boolean = false,
    val packageCount: Int = 0,
    val totalWeightKg: Double = 0.0,
    val packages: List<MdePackCompletedPackageDto> = emptyList(),
)
