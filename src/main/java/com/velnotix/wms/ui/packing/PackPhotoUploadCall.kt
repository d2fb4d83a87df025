/*
 * Uploads one package photo for an order by wrapping Base64 JPEG data in a data URI and posting it
 * with its package index, slot and client request id.
 */
package com.velnotix.wms.ui.packing

import de.velnotix.shared.wawi.MdePackPhotoRequest
import de.velnotix.shared.wawi.MdePackPhotoResponse
import de.velnotix.shared.wawi.WaWiApiService
import retrofit2.Response

/**
 * The base64 argument must be bare Base64 without a prefix, as encodeBase64 returns, because the
 * data URI prefix is added here.
 */
internal suspend fun uploadPackPhoto(
    api: WaWiApiService,
    orderId: String,
    packageIndex: Int,
    base64: String,
    slot: Int,
    requestId: String,
): Response<MdePackPhotoResponse> = api.uploadMdePackPackagePhoto(
    orderId,
    packageIndex,
    MdePackPhotoRequest(imageData = "data:image/jpeg;base64,$base64", slot = slot, clientRequestId = requestId),
)
