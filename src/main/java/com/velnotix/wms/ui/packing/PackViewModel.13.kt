package com.velnotix.wms.ui.packing

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velnotix.wms.data.SoundFeedback
import de.velnotix.shared.wawi.MdePackAddPackageRequest
import de.velnotix.shared.wawi.MdePackPackageItemDto
import de.velnotix.shared.wawi.MdePackPhotoRefDto
import de.velnotix.shared.wawi.WaWiApiService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Drives the packing screen: it collects the items, weight and photos for the open package and
 * books them as one package on the server.
 */
class PackViewModel(
    private val api: WaWiApiService,
    private val sounds: SoundFeedback,
) : ViewModel() {

    private val _uiState = MutableStateFlow(PackUiState())

    fun finishCurrentPackage(nextStep: PackStep?) {
        // Checks and the request use this snapshot, while the success update applies to the state
        // current at that time.
        val state = _uiState.value
        val orderId = state.orderId ?: return
        if (state.busy) return
        if (state.currentPackageUnits <= 0) {
            _uiState.update { it.copy(error = "Für dieses Packstück ist noch nichts erfasst") }
            return
        }
        // Only the first item still missing serials is reported, so the user fixes them one at a
        // time.
        val missingSerial = state.missingSerialItems.firstOrNull()
        if (missingSerial != null) {
            val missing = missingSerial.serialsMissing
            _uiState.update {
                it.copy(error = "${missingSerial.dto.name ?: missingSerial.dto.sku}: noch $missing Seriennummer(n) erfassen")
            }
            return
        }
        // Without an entered weight, the expected weight is used if there is one.
        val currentWeight = state.currentWeightInput.toDoubleOrNull()
            ?: state.currentPackageExpectedKg.takeIf { it > 0 }

        val packageItems = state.items
            .filter { it.currentQty > 0 }
            .flatMap { item ->
                val id = item.dto.articleId ?: return@flatMap emptyList<MdePackPackageItemDto>()
                // Items without an articleId are left out of the request without any error.
                item.toPackageItems(id)
            }

        viewModelScope.launch {
            // Busy is set once the coroutine starts and cleared again on success, on rejection and
            // on an exception.
            _uiState.update { it.copy(busy = true, error = null, message = null) }
            try {
                // Only photos with a key are sent; the first of them also fills the single
                // photoKey field.
                val firstPhoto = state.packagePhotos.firstOrNull { it.photoKey != null }
                val resp = api.addMdePackPackage(
                    orderId,
                    MdePackAddPackageRequest(
                        weight = currentWeight,
                        items = packageItems,
                        photoKey = firstPhoto?.photoKey,
                        photos = state.packagePhotos
                            .mapNotNull { ph -> ph.photoKey?.let { MdePackPhotoRefDto(it, ph.slot) } },
                        packagingId = state.packagingId,
                        packagingKind = state.packagingKind,
                    ),
                )
                val body = resp.body()
                if (resp.isSuccessful && body?.success == true) {
                    sounds.bookingComplete()
                    // Photos without a key were not uploaded.
                    val missed = state.packagePhotos.count { it.photoKey == null }
                    // For example, three photos without a key give " — 3 Fotos wurden NICHT
                    // übertragen".
                    val hint = when {
                        missed == 0 -> ""
                        missed == 1 -> " — ein Foto wurde NICHT übertragen"
                        else -> " — $missed Fotos wurden NICHT übertragen"
                    }
                    _uiState.update {
                        it.copy(
                            busy = false,
                            step = nextStep ?: it.step,
                            currentWeightInput = it.weightInput,
                            weightInput = "",
                            packages = body.packages,
                            items = it.items.map { item ->
                                item.copy(
                                    packedQty = item.packedQty + item.currentQty,
                                    currentQty = 0,
                                    capturedPhotos = emptyList(),
                                )
                            },
                            packagePhotos = emptyList(),
                            message = "Packstück ${body.index ?: body.packages.size} gesichert$hint",
                        )
                    }
                } else {
                    sounds.error()
                    _uiState.update {
                        it.copy(
                            busy = false,
                            error = serverText(resp, body?.error, "Packstück konnte nicht gespeichert werden"),
                        )
                    }
                }
            } catch (e: Exception) {
                sounds.error()
                _uiState.update {
                    it.copy(
                        busy = false,
                        error = e.message ?: "Netzwerkfehler",
                    )
                }
            }
        }
    }

}
