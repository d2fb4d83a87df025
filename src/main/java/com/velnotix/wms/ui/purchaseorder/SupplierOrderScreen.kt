package com.velnotix.wms.ui.purchaseorder

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle

@Composable
fun SupplierOrderScreen(
    onBack: () -> Unit,
    viewModel: SupplierOrderViewModel = hiltViewModel()
) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    BackHandler { if (state.step == SupplierOrderStep.IDENTIFY) onBack() else viewModel.goBackOneStep() }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { if (state.step == SupplierOrderStep.IDENTIFY) onBack() else viewModel.goBackOneStep() }) {
                Text("Zurück")
            }
            Text("Lieferantenbestellung", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        }
        state.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        state.infoMessage?.let { Text(it) }

        when (state.step) {
            SupplierOrderStep.IDENTIFY -> {
                OutlinedTextField(
                    value = state.identifierInput,
                    onValueChange = viewModel::onIdentifierInputChange,
                    label = { Text("Bestellnummer scannen") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                Button(onClick = viewModel::submitIdentifier, enabled = !state.searching) {
                    if (state.searching) CircularProgressIndicator() else Text("Suchen")
                }
                Text("Offene Bestellungen", fontWeight = FontWeight.Bold)
                if (state.loadingList) CircularProgressIndicator()
                state.openOrders.forEach { order ->
                    HorizontalDivider()
                    Text(
                        "${order.orderNumber ?: order.id} · ${order.supplierName ?: ""} · offen ${order.openQuantity ?: 0}",
                        modifier = Modifier.fillMaxWidth().clickable { viewModel.openOrder(order.id) }.padding(vertical = 8.dp)
                    )
                }
            }
            SupplierOrderStep.DETAIL -> {
                Text("Bestellung ${state.detail?.orderNumber ?: ""} · ${state.detail?.supplierName ?: ""}", fontWeight = FontWeight.Bold)
                OutlinedTextField(
                    value = state.deliveryNoteNumber,
                    onValueChange = viewModel::onDeliveryNoteChange,
                    label = { Text("Lieferschein-Nr.") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                state.lines.forEach { line ->
                    HorizontalDivider()
                    Text("${line.sku ?: ""} ${line.name ?: ""}", fontWeight = FontWeight.Bold)
                    Text("Bestellt ${line.orderedQuantity} · erhalten ${line.alreadyReceived} · offen ${line.openQuantity}")
                    if (!line.mapped) Text("Nicht zugeordnet", color = MaterialTheme.colorScheme.error)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        OutlinedButton(onClick = { viewModel.updateLineQuantity(line.itemId, -1) }, enabled = line.mapped) { Text("−") }
                        Text("  ${line.captureQuantity}  ")
                        OutlinedButton(onClick = { viewModel.updateLineQuantity(line.itemId, 1) }, enabled = line.mapped) { Text("+") }
                        if (line.needsTracking) {
                            TextButton(onClick = { viewModel.openTrackingDialog(line.itemId) }) {
                                Text(if (line.trackingOk) "Tracking ✓" else "Tracking erfassen", color = if (line.trackingOk) Color(0xFF2E7D32) else MaterialTheme.colorScheme.error)
                            }
                        }
                    }
                }
                HorizontalDivider()
                Button(
                    onClick = viewModel::book,
                    enabled = state.hasBookable && state.bookableLines.all { it.trackingOk } && !state.booking,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    if (state.booking) CircularProgressIndicator() else Text("Wareneingang buchen")
                }
            }
            SupplierOrderStep.COMPLETED -> {
                Text(state.lastResultMessage ?: "", color = Color(0xFF2E7D32))
                Button(onClick = viewModel::startNext) { Text("Nächste Bestellung") }
            }
        }
    }

    val trackingLine = state.lines.firstOrNull { it.itemId == state.pendingTrackingItemId }
    if (trackingLine != null) {
        var bestBefore by remember(trackingLine.itemId) { mutableStateOf(trackingLine.bestBefore ?: "") }
        var batch by remember(trackingLine.itemId) { mutableStateOf(trackingLine.batchNumber ?: "") }
        var location by remember(trackingLine.itemId) { mutableStateOf(trackingLine.storageLocationCode ?: "") }
        var serials by remember(trackingLine.itemId) { mutableStateOf(trackingLine.serialNumbers.joinToString("\n")) }
        AlertDialog(
            onDismissRequest = viewModel::closeTrackingDialog,
            title = { Text(trackingLine.name ?: trackingLine.sku ?: "") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (trackingLine.requiresExpiry) {
                        OutlinedTextField(bestBefore, { bestBefore = it }, label = { Text("MHD (JJJJ-MM-TT)") }, singleLine = true)
                    }
                    if (trackingLine.requiresBatch) {
                        OutlinedTextField(batch, { batch = it }, label = { Text("Charge") }, singleLine = true)
                    }
                    OutlinedTextField(location, { location = it }, label = { Text("Lagerplatz") }, singleLine = true)
                    if (trackingLine.requiresSerial) {
                        OutlinedTextField(serials, { serials = it }, label = { Text("Seriennummern (je Zeile)") })
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.updateTracking(
                        trackingLine.itemId, bestBefore, batch, location,
                        serials.lines().map { it.trim() }.filter { it.isNotEmpty() }
                    )
                    viewModel.closeTrackingDialog()
                }) { Text("Übernehmen") }
            },
            dismissButton = { TextButton(onClick = viewModel::closeTrackingDialog) { Text("Abbrechen") } }
        )
    }
}
