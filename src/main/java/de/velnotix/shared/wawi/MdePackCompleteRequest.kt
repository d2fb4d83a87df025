/*
 * Holds the values of a pack-complete request: a required carrier plus optional weight, service,
 * ship mode, packages, photos and confirmations.
 */
package de.velnotix.shared.wawi

/**
 * Only carrier lacks a default, so a caller must pass it; photos defaults to an empty list and
 * everything else to null.
 */
data class MdePackCompleteRequest(
    val carrier: String,
    val weightKg: Double? = null,
    val service: String? = null,
    val shipMode: String? = null,
    val packages: List<MdePackAddPackageRequest>? = null,
    val photoKey: String? = null,
    val photos: List<MdePackPhotoRefDto> = emptyList(),
    val cartonTypeId: String? = null,
    val packageKind: String? = null,
    val clientRequestId: String? = null,
    val confirmedNonCollectable: List<String>? = null,
    val partialConfirmed: Boolean? = null,
)
