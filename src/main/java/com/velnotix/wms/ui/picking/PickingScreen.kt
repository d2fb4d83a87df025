/*
 * Runs the picking workflow for PickingViewModel. It covers opening or creating pick lists from
 * templates, single orders or a selection, picking positions by scan, capturing serial, batch and
 * expiry data, and a completion summary. The state's step chooses the section. One remembered code
 * string serves both the pick scan field and the serial field. Dialogs for partial delivery, empty
 * locations and shortfall reasons are drawn inside their step sections rather than at top level.
 */
package com.velnotix.wms.ui.picking

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.velnotix.wms.ui.components.BISTextField

@Composable
fun PickingScreen(
    onBack: () -> Unit,
    viewModel: PickingViewModel = hiltViewModel()
) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // Shared by the PICKING scan field and the TRACKING serial field, so text left in one appears
    // in the other after a step change.
    var code by remember { mutableStateOf("") }

    // Keyed on Unit, the open lists load once when the screen enters composition.
    LaunchedEffect(Unit) { viewModel.loadOpenPickLists() }
    // Back leaves the screen only from SELECT; TRACKING cancels tracking, and every other step
    // returns to the list through the view model.
    BackHandler {
        when (state.step) {
            PickingStep.SELECT -> onBack()
            PickingStep.TRACKING -> viewModel.cancelTracking()
            else -> viewModel.backToList()
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text("Kommissionieren", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        // Errors need an OK to dismiss; the info message below has no dismiss button here.
        state.error?.let {
            Text(it, color = MaterialTheme.colorScheme.error)
            TextButton(onClick = viewModel::clearMessage) { Text("OK") }
        }
        state.infoMessage?.let { Text(it) }
        // A single spinner covers busy work and both list loads.
        if (state.busy || state.loadingOpen || state.loadingPickableOrders) CircularProgressIndicator()

        when (state.step) {
            PickingStep.SELECT -> {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = viewModel::startCreateFlow) { Text("Neue Liste") }
                    OutlinedButton(onClick = viewModel::loadOpenPickLists) { Text("Aktualisieren") }
                    OutlinedButton(onClick = onBack) { Text("Zurück") }
                }
                // The empty hint is suppressed while loading.
                if (state.openPickLists.isEmpty() && !state.loadingOpen) Text("Keine offenen Kommissionierlisten")
                state.openPickLists.forEach { l ->
                    Card(Modifier.fillMaxWidth().clickable { viewModel.openPickList(l.id) }) {
                        Column(Modifier.padding(12.dp)) {
                            Text(l.number, fontWeight = FontWeight.Bold)
                            // Order numbers are joined with the default ", " separator.
                            Text("${l.orderCount} Auftrag/Aufträge ${l.orderNumbers.joinToString()} · ${l.positionCount} Pos. · ${l.pickedUnits}/${l.totalUnits} Stk.")
                            if (l.lockedByOther) Text("In Bearbeitung: ${l.lockedByDeviceName ?: "anderes Gerät"}", color = MaterialTheme.colorScheme.error)
                        }
                    }
                }
            }

            PickingStep.CREATE_ORDERS -> {
                // The heading appears only when templates exist; each template button calls
                // createFromTemplate and is disabled while busy.
                if (state.templates.isNotEmpty()) Text("Vorlagen", fontWeight = FontWeight.Bold)
                state.templates.forEach { t ->
                    OutlinedButton(onClick = { viewModel.createFromTemplate(t) }, enabled = !state.busy, modifier = Modifier.fillMaxWidth()) {
                        Text("${t.name} (${t.matchingOrderCount} Aufträge)")
                    }
                }
                Text("Aufträge", fontWeight = FontWeight.Bold)
                state.pickableOrders.forEach { o ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The new Boolean is ignored; toggleOrder flips the order id's membership
                        // in selectedOrderIds.
                        Checkbox(checked = o.orderId in state.selectedOrderIds, onCheckedChange = { viewModel.toggleOrder(o.orderId) })
                        Column(Modifier.weight(1f)) {
                            Text(o.orderNumber, fontWeight = FontWeight.Bold)
                            Text("${o.customerName} · ${o.postalCode} ${o.city} · ${o.marketplace} · ${o.itemCount} Pos.")
                        }
                        // Creates a list from this one order without changing the checkbox
                        // selection.
                        TextButton(onClick = { viewModel.createFromOrder(o.orderId) }, enabled = !state.busy) { Text("Einzeln") }
                    }
                }
                // The label shows how many orders are selected.
                Button(onClick = viewModel::createList, enabled = !state.busy, modifier = Modifier.fillMaxWidth()) {
                    Text("Liste anlegen (${state.selectedOrderIds.size})")
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = viewModel::clearOrderSelection) { Text("Auswahl leeren") }
                    OutlinedButton(onClick = viewModel::backToList) { Text("Zurück") }
                }
                // Shown while partialPromptOrderId is set; a missing message shows an empty body.
                if (state.partialPromptOrderId != null) {
                    AlertDialog(
                        onDismissRequest = viewModel::dismissPartialDelivery,
                        title = { Text("Teillieferung?") },
                        text = { Text(state.partialPromptMessage ?: "") },
                        confirmButton = { TextButton(onClick = viewModel::confirmPartialDelivery) { Text("Als Teillieferung anlegen") } },
                        dismissButton = { TextButton(onClick = viewModel::dismissPartialDelivery) { Text("Abbrechen") } },
                    )
                }
            }

            PickingStep.PICKING -> {
                Text("${state.pickListNumber ?: ""} · ${state.orderNumber ?: ""}", fontWeight = FontWeight.Bold)
                Text("${state.doneCount}/${state.items.size} Positionen erledigt")
                // Shows the active location, or asks for a location scan when none is set.
                if (state.locationCheckActive) {
                    Text(state.activeLocationCode?.let { "Lagerplatz: $it" } ?: "Bitte Lagerplatz scannen")
                    if (state.activeLocationCode != null) TextButton(onClick = viewModel::clearActiveLocation) { Text("Platz wechseln") }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    BISTextField(value = code, onValueChange = { code = it }, label = "Code scannen/eingeben", modifier = Modifier.weight(1f))
                    // The code is trimmed before onScan and the field is cleared; blank input
                    // keeps the button disabled.
                    Button(onClick = { viewModel.onScan(code.trim()); code = "" }, enabled = code.isNotBlank()) { Text("OK") }
                }
                state.current?.let { cur ->
                    Card(Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            Text(cur.dto.name ?: cur.dto.sku ?: "—", fontWeight = FontWeight.Bold)
                            Text("${cur.dto.sku ?: ""} · Platz ${cur.targetLocation ?: "—"} · Schritt ${cur.stepQuantity} Stk. · ${cur.pickedQty}/${cur.required}")
                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                OutlinedButton(onClick = viewModel::decQuantity) { Text("−") }
                                Text("${state.quantityInput}", style = MaterialTheme.typography.titleLarge)
                                // The plus button's enabled state comes from the view model's
                                // plusMoeglich property, not from the collected state.
                                OutlinedButton(onClick = viewModel::incQuantity, enabled = viewModel.plusMoeglich) { Text("+") }
                            }
                            // In check-in mode booking multiplies by the package size: quantity 3
                            // with packageQty 6 books 18.
                            if (state.checkInIndex != null) {
                                state.packageHint?.let { Text(it) }
                                Button(onClick = { viewModel.confirmCheckIn(state.quantityInput * state.packageQty) }, enabled = !state.busy) {
                                    Text("Buchen: ${state.quantityInput} × ${state.packageLabel ?: "Stk."}")
                                }
                                OutlinedButton(onClick = viewModel::cancelCheckIn) { Text("Abbrechen") }
                            } else {
                                // Without an active check-in, the pick is confirmed through
                                // confirmPick.
                                Button(onClick = viewModel::confirmPick, enabled = !state.busy) { Text("Pick bestätigen") }
                            }
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                OutlinedButton(onClick = viewModel::skipCurrentPosition) { Text("Überspringen") }
                                OutlinedButton(onClick = viewModel::allowAnyLocationForCurrent) {
                                    // The label depends on isLocationFreed for the current item.
                                    Text(if (state.isLocationFreed(cur)) "Platz frei" else "Von anderem Platz")
                                }
                                OutlinedButton(onClick = viewModel::askLocationEmpty) { Text("Platz leer") }
                            }
                        }
                    }
                }
                // Every position is listed, with the current one in bold; tapping a row calls
                // selectItem with its index.
                state.items.forEachIndexed { i, it ->
                    Text(
                        "${if (it.done) "✓" else "•"} ${it.dto.sku ?: ""} ${it.dto.name ?: ""} · ${it.pickedQty}/${it.required} · ${it.targetLocation ?: ""}",
                        fontWeight = if (i == state.currentIndex) FontWeight.Bold else FontWeight.Normal,
                        modifier = Modifier.fillMaxWidth().clickable { viewModel.selectItem(i) }.padding(vertical = 4.dp)
                    )
                }
                OutlinedButton(onClick = viewModel::backToList) { Text("Zur Übersicht") }
                // Asks to report a location as empty, showing the missing quantity.
                if (state.emptyPromptIndex != null) {
                    AlertDialog(
                        onDismissRequest = viewModel::cancelLocationEmpty,
                        title = { Text("Station leer?") },
                        text = { Text("Auf ${state.emptyPromptCode ?: "dem Platz"} fehlen ${state.emptyPromptQty} Stk. Als leer melden?") },
                        confirmButton = { TextButton(onClick = viewModel::confirmLocationEmpty) { Text("Leer melden") } },
                        dismissButton = { TextButton(onClick = viewModel::cancelLocationEmpty) { Text("Abbrechen") } },
                    )
                }
                // Shortfall reason picker; "Ohne Grund" passes null.
                if (state.reasonPromptIndex != null) {
                    AlertDialog(
                        onDismissRequest = viewModel::dismissShortfallReason,
                        title = { Text("Grund") },
                        text = {
                            Column {
                                state.shortfallReasons.forEach { r ->
                                    TextButton(onClick = { viewModel.chooseShortfallReason(r.key) }) {
                                        // The last used reason is marked with a check.
                                        Text(if (r.key == state.lastShortfallReason) "${r.label} ✓" else r.label)
                                    }
                                }
                            }
                        },
                        confirmButton = { TextButton(onClick = { viewModel.chooseShortfallReason(null) }) { Text("Ohne Grund") } },
                        dismissButton = { TextButton(onClick = viewModel::dismissShortfallReason) { Text("Abbrechen") } },
                    )
                }
            }

            PickingStep.TRACKING -> {
                // With no current item all tracking inputs are hidden and the title shows a dash.
                val cur = state.current
                Text(cur?.dto?.name ?: cur?.dto?.sku ?: "—", fontWeight = FontWeight.Bold)
                Text("Menge: ${state.quantityInput}")
                if (cur?.dto?.trackSerial == true) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        BISTextField(value = code, onValueChange = { code = it }, label = "Seriennummer", modifier = Modifier.weight(1f))
                        // The serial is passed as typed, without the trim the pick scan applies,
                        // and the field is then cleared.
                        Button(onClick = { viewModel.onSerialScanned(code); code = "" }, enabled = code.isNotBlank()) { Text("+") }
                    }
                    // Each collected serial can be removed on its own.
                    state.serialInputs.forEach { s ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(s, Modifier.weight(1f))
                            TextButton(onClick = { viewModel.removeSerial(s) }) { Text("Entfernen") }
                        }
                    }
                }
                // Batch entry appears only for batch-tracked items and writes through
                // onBatchChange.
                if (cur?.dto?.trackBatch == true) {
                    BISTextField(value = state.batchInput, onValueChange = viewModel::onBatchChange, label = "Charge", modifier = Modifier.fillMaxWidth())
                }
                // The expiry section appears when expiry is required or the item already has
                // expiry lots.
                if (cur != null && (cur.dto.requiresExpiry || cur.dto.expiryLots.isNotEmpty())) {
                    // Which lots are offered depends on whether the current item's location check
                    // has been released.
                    val lots = cur.lotsAtStep(state.isLocationFreed(cur))
                    // Known lots are offered as buttons until manual entry is chosen or no lots
                    // exist; then a free date field is shown.
                    if (!state.manualExpiryEntry && lots.isNotEmpty()) {
                        lots.forEach { lot ->
                            OutlinedButton(onClick = { viewModel.onExpiryLotChosen(lot) }, modifier = Modifier.fillMaxWidth()) {
                                // The lot whose expiry equals expiryInput is marked with a check.
                                Text("MHD ${lot.expiryDate ?: "—"} · ${lot.batchNumber ?: ""} · ${lot.quantity} Stk. · ${lot.locationCode ?: ""}" +
                                    if (lot.expiryDate == state.expiryInput) " ✓" else "")
                            }
                        }
                        TextButton(onClick = viewModel::startManualExpiryEntry) { Text("Anderes MHD erfassen") }
                    } else {
                        BISTextField(
                            value = state.expiryInput ?: "",
                            onValueChange = { viewModel.onExpiryChange(it.ifBlank { null }) },
                            label = "MHD (JJJJ-MM-TT)",
                            modifier = Modifier.fillMaxWidth()
                        )
                    }
                }
                Spacer(Modifier.height(8.dp))
                // Booking is enabled only when trackingComplete is true and nothing is busy.
                Button(onClick = viewModel::confirmTracking, enabled = state.trackingComplete && !state.busy, modifier = Modifier.fillMaxWidth()) {
                    Text("Buchen")
                }
                OutlinedButton(onClick = viewModel::cancelTracking) { Text("Zurück") }
            }

            // Summary after a list is finished, with a return to the overview or a way to leave
            // the screen.
            PickingStep.DONE -> {
                Text("Kommissionierliste ${state.pickListNumber ?: ""} abgeschlossen", fontWeight = FontWeight.Bold)
                Text("${state.doneCount}/${state.items.size} Positionen erledigt")
                Button(onClick = viewModel::backToList) { Text("Zur Übersicht") }
                OutlinedButton(onClick = onBack) { Text("Fertig") }
            }
        }
    }
}
