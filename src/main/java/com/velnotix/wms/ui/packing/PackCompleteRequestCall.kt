package com.velnotix.wms.ui.packing

import de.velnotix.shared.wawi.MdePackCompleteRequest
import de.velnotix.shared.wawi.MdePackCompleteResponse
import de.velnotix.shared.wawi.MdePackPhotoRefDto
import de.velnotix.shared.wawi.WaWiApiService
import retrofit2.Response

/**
 * Total weight is sent only when exactly one package exists; otherwise it goes as null. The first
 * pair's key also fills photoKey, and an empty list sends null there. Packaging and
 * confirmedNonCollectable are each sent only when their condition above holds.
 */
internal suspend fun completePackRequest(
    api: WaWiApiService,
    orderId: String,
    carrier: String,
    state: PackUiState,
    weightKg: Double?,
    packagePhotoKeys: List<Pair<Int, String>>,
    requestId: String,
    partialConfirmed: Boolean,
): Response<MdePackCompleteResponse> = api.completeMdePack(
    orderId,
    MdePackCompleteRequest(
        carrier = carrier,
        weightKg = if (state.packages.size == 1) weightKg else null,
        shipMode = state.shipMode.apiValue,
        photoKey = packagePhotoKeys.firstOrNull()?.second,
        photos = packagePhotoKeys.map { (slot, key) -> MdePackPhotoRefDto(key = key, slot = slot) },
        // Packaging is only sent when no individual packages were recorded
        cartonTypeId = state.packagingId?.takeIf { state.packages.isEmpty() },
        packageKind = state.packagingKind?.takeIf { state.packages.isEmpty() },
        clientRequestId = requestId,
        confirmedNonCollectable = state.confirmedNonCollectable.toList().takeIf { state.nonCollectable.isNotEmpty() },
        partialConfirmed = partialConfirmed,
    ),
)
