/*
 * Runs a three-step return intake flow drawn entirely from ReturnAcceptanceViewModel's uiState.
 * The user first finds a return by a scanned or typed number. Next they set the received quantity,
 * condition and note for each line and book the return. Last, they see the booking result and can
 * start the next return. The screen keeps no state of its own: every field and button forwards to
 * a view-model method, and the screen redraws from the collected state. One camera-preview
 * launcher feeds captured bitmaps to uploadPhoto from both the detail and completed steps.
 */
package com.velnotix.wms.ui.returns

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle

@Composable
fun ReturnAcceptanceScreen(
    onBack: () -> Unit,
    viewModel: ReturnAcceptanceViewModel = hiltViewModel()
) {
    // Collection follows the lifecycle, so state emitted while the screen is stopped is taken up
    // as the latest value once it is visible again.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // TakePicturePreview yields a bitmap, or null when the user cancels the camera; null is
    // dropped, so a cancel starts no upload.
    val takePhoto = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap ->
        if (bitmap != null) viewModel.uploadPhoto(bitmap)
    }
    // Back leaves the screen only from IDENTIFY; in DETAIL or COMPLETED it asks the view model to
    // step back, so the flow is never left by accident mid-return.
    BackHandler { if (state.step == ReturnStep.IDENTIFY) onBack() else viewModel.goBackOneStep() }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Same rule as the BackHandler above, so the on-screen button and the system back key
            // behave alike.
            TextButton(onClick = { if (state.step == ReturnStep.IDENTIFY) onBack() else viewModel.goBackOneStep() }) {
                Text("Zurück")
            }
            Text("Retourenannahme", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        }
        state.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        state.infoMessage?.let { Text(it) }

        when (state.step) {
            ReturnStep.IDENTIFY -> {
                OutlinedTextField(
                    value = state.identifierInput,
                    onValueChange = viewModel::onIdentifierInputChange,
                    label = { Text("Retourennummer / Auftrag scannen") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                // Disabled while a search is running so repeated taps cannot submit the identifier
                // twice; the spinner takes the label's place meanwhile.
                Button(onClick = viewModel::submitIdentifier, enabled = !state.searching) {
                    if (state.searching) CircularProgressIndicator() else Text("Suchen")
                }
            }
            ReturnStep.DETAIL -> {
                val detail = state.returnDetail
                // returnDetail may be null here; both parts fall back to empty strings so the
                // header still renders.
                Text("Retoure ${detail?.returnNumber ?: ""} · ${detail?.customerName ?: ""}", fontWeight = FontWeight.Bold)
                // lastResultSuccess is a nullable Boolean; comparing with false shows the failure
                // only after a booking attempt failed, not while it is still null.
                if (state.lastResultSuccess == false) {
                    Text("Buchung fehlgeschlagen: ${state.lastResultMessage ?: ""}", color = MaterialTheme.colorScheme.error)
                }
                state.lines.forEach { line ->
                    HorizontalDivider()
                    Text("${line.sku ?: ""} ${line.name ?: ""}", fontWeight = FontWeight.Bold)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Each line is addressed by itemId with a signed delta, −1 or +1, leaving
                        // any bounds to the view model.
                        OutlinedButton(onClick = { viewModel.updateLineQuantity(line.itemId, -1) }) { Text("−") }
                        Text("  ${line.quantityReceived} / ${line.quantityExpected}  ")
                        OutlinedButton(onClick = { viewModel.updateLineQuantity(line.itemId, 1) }) { Text("+") }
                    }
                    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        // One chip per ReturnCondition entry; only the chip equal to the line's
                        // condition is selected, and a tap hands the new condition to the view
                        // model.
                        ReturnCondition.entries.forEach { cond ->
                            FilterChip(
                                selected = line.condition == cond,
                                onClick = { viewModel.updateLineCondition(line.itemId, cond) },
                                label = { Text(cond.label) }
                            )
                        }
                    }
                    OutlinedTextField(
                        value = line.conditionNotes,
                        onValueChange = { viewModel.updateLineNotes(line.itemId, it) },
                        label = { Text("Notiz") },
                        modifier = Modifier.fillMaxWidth()
                    )
                }
                HorizontalDivider()
                // TakePicturePreview takes no input, so null is passed; the button stays off
                // during an upload so only one capture is sent at a time.
                OutlinedButton(onClick = { takePhoto.launch(null) }, enabled = !state.uploadingPhoto) {
                    Text(if (state.uploadingPhoto) "Foto wird hochgeladen …" else "Foto aufnehmen (${state.photoUploadCount})")
                }
                Button(onClick = viewModel::book, enabled = !state.booking, modifier = Modifier.fillMaxWidth()) {
                    if (state.booking) CircularProgressIndicator() else Text("Retoure buchen")
                }
            }
            // Only lastResultSuccess == true gets the fixed success color; false or null both use
            // the error color.
            ReturnStep.COMPLETED -> {
                Text(
                    state.lastResultMessage ?: "",
                    color = if (state.lastResultSuccess == true) Color(0xFF2E7D32) else MaterialTheme.colorScheme.error
                )
                OutlinedButton(onClick = { takePhoto.launch(null) }, enabled = !state.uploadingPhoto) {
                    Text("Foto aufnehmen (${state.photoUploadCount})")
                }
                Button(onClick = viewModel::startNext) { Text("Nächste Retoure") }
            }
        }
    }
}
