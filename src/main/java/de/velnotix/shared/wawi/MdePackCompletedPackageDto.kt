/*
 * Describes one completed package: weight, item count, shipment and tracking data, label and
 * error.
 */
package de.velnotix.shared.wawi

/**
 * Every property has a default, so it can be built with no arguments.
 */
data class MdePackCompletedPackageDto(
    val index: Int = 0,
    val weightKg: Double = 0.0,
    val itemCount: Int = 0,
    val shipmentId: String? = null,
    val shipmentNumber: String? = null,
    val trackingNumber: String? = null,
    val trackingUrl: String? = null,
    val labelBase64: String? = null,
    val labelFormat: String? = null,
    val printed: Boolean = false,
    val error: String? = null
)
