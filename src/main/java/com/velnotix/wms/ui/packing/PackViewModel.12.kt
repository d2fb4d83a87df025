package com.velnotix.wms.ui.packing

import android.app.Application
import android.graphics.Bitmap
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.velnotix.shared.wawi.MdePackPhotoRequest
import de.velnotix.shared.wawi.net.retryOnGatewayTimeout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.UUID

class PackViewModel(
    application: Application,
    private val savedStateHandle: SavedStateHandle? = null,
) : ViewModel() {

    private val _uiState = MutableStateFlow(
        PackUiState(
            started = savedStateHandle?.get<Boolean>(PackNavRoutes.KEY_STARTED) == true,
            orderId = savedStateHandle?.get<String>(PackNavRoutes.KEY_PICK_ID),
            decodedWeightDefaultKg = savedStateHandle?.get<String>(ScannerComposeActivity.RESULT_WEIGHT_KG)
                ?.replace(',', '.')?.toDoubleOrNull() ?: 0.0,
            photoSource = parsePhotoSource(
                savedStateHandle?.get<String>(ScannerComposeActivity.RESULT_PHOTO_SOURCE)
            ),
        )
    )

    fun capturePackagePhoto(slot: Int, bitmap: Bitmap) {
        val s = _uiState.value
        if (s.orderId == null) return
        val scaled = bitmap.scaleForUpload()
        val name = s.photoSlotsEffective.find { d -> d.slot == slot }?.title
        // A new photo replaces any earlier one in the same slot; the list stays sorted by slot.
        _uiState.update {
            it.copy(
                error = null,
                packagePhotos = (it.packagePhotos.filterNot { p -> p.slot == slot } +
                    PackagePhotoState(slot, name, scaled, null, uploading = true, error = null))
                    .sortedBy { p -> p.slot },
            )
        }
        uploadPackagePhoto(slot, scaled)
    }

    /** Neuer Upload-Versuch fuer ein bestehendes Foto nach fehlgeschlagenem Upload. */
    fun retryPackagePhotoUpload(slot: Int) {
        val photo = _uiState.value.packagePhotos.find { it.slot == slot } ?: return
        // Skip while an upload is running or once the server has returned a key, so a slot is
        // never sent twice in parallel or after success.
        if (photo.uploading || photo.photoKey != null) return
        _uiState.update { state ->
            state.copy(
                packagePhotos = state.packagePhotos.map {
                    if (it.slot == slot) it.copy(uploading = true, error = null) else it
                },
            )
        }
        uploadPackagePhoto(slot, photo.preview)
    }

    fun clearPackagePhoto(slot: Int) {
        _uiState.update {
            it.copy(packagePhotos = it.packagePhotos.filterNot { p -> p.slot == slot })
        }
    }

    private fun uploadPackagePhoto(slot: Int, bitmap: Bitmap?) {
        val s = _uiState.value
        val id = s.orderId ?: return
        // Target and order id are read before launching, so state changes during the upload don't
        // alter this request.
        val target = photoTargetIndex(s)
        // One id per upload call, reused by every gateway-timeout retry inside it; a manual retry
        // creates a new one.
        val clientUploadId = UUID.randomUUID().toString()
        viewModelScope.launch {
            try {
                val jpegBase64 = withContext(Dispatchers.IO) { bitmap.jpegBase64() }
                val resp = retryOnGatewayTimeout {
                    api.uploadPackagePhoto(
                        authBearer(),
                        MdePackPhotoRequest(
                            pickId = id, jpegBase64 = jpegBase64, targetIndex = target,
                            slotNo = slot, clientUploadId = clientUploadId,
                        ),
                    )
                }
                val photoBody = resp.body()
                // Success needs the HTTP status, the success flag and a non-blank photo key;
                // anything else marks the slot as failed.
                if (resp.isSuccessful && photoBody?.success == true &&
                    !photoBody.photoKey.isNullOrBlank()
                ) {
                    _uiState.update { state ->
                        state.copy(
                            packagePhotos = state.packagePhotos.map {
                                if (it.slot == slot) it.copy(
                                    uploading = false,
                                    title = photoBody.title ?: it.title,
                                    photoKey = photoBody.photoKey,
                                    error = null,
                                ) else it
                            },
                        )
                    }
                } else {
                    val err = serverText(resp, photoBody?.error, "Foto konnte nicht abgelegt werden")
                    _uiState.update { state ->
                        state.copy(
                            packagePhotos = state.packagePhotos.map {
                                if (it.slot == slot) it.copy(uploading = false, error = err) else it
                            },
                        )
                    }
                }
            } catch (e: Exception) {
                // The photo stays in its slot after a failure, so retryPackagePhotoUpload can
                // resend it.
                _uiState.update { state ->
                    state.copy(
                        packagePhotos = state.packagePhotos.map {
                            if (it.slot == slot) it.copy(uploading = false, error = e.message ?: "Netzwerkfehler") else it
                        },
                    )
                }
            }
        }
    }

    /**
     * Example: 3 items at 0.25 kg plus 1 at 1.0 kg gives 1.75 kg.
     */
    private fun currentPackageWeightKg(s: PackUiState): Double =
        s.items.sumOf { it.dto.unitWeightKg * it.currentQty }

    /** Verkleinert auf hoechstens [maxEdge] Pixel an der laengsten Kante; bei Fehler bleibt das Original. */
    private fun Bitmap.scaleForUpload(maxEdge: Int = 1600): Bitmap {
        val longEdge = maxOf(width, height)
        if (longEdge <= maxEdge || longEdge <= 0) return this
        // Example: 4000x3000 gives ratio 0.4 and 1600x1200; a 4000x1 strip would round its height
        // to 0, hence the minimum of 1.
        val ratio = maxEdge.toDouble() / longEdge
        val w = (width * ratio).toInt().coerceAtLeast(1)
        val h = (height * ratio).toInt().coerceAtLeast(1)
        return runCatching { Bitmap.createScaledBitmap(this, w, h, true) }.getOrDefault(this)
    }

    fun setCurrentWeight(text: String) {
        _uiState.update { it.copy(currentWeightInput = sanitizeDecimal(text)) }
    }

}
