/*
 * Drives wave picking as one Compose screen that switches on state.step between four stages:
 * choosing an open wave, building one from selected orders, picking its items, and a finished
 * view. Waves are loaded once when the screen enters composition. The system back action returns
 * to selection from any other stage, and leaves the screen only from selection. All work happens
 * in WaveViewModel; the screen itself holds only the typed scan code, which it clears after
 * handing it to onScan. SkippedOrders lists orders the view model did not take over, and it is
 * shown while creating and while picking.
 */
package com.velnotix.wms.ui.wave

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
fun WaveScreen(
    onBack: () -> Unit,
    viewModel: WaveViewModel = hiltViewModel()
) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // remember keeps the typed code across recompositions only. The code is lost when the screen
    // leaves composition.
    var code by remember { mutableStateOf("") }

    // Keyed on Unit, the load runs once per entry into composition, not on every recomposition.
    LaunchedEffect(Unit) { viewModel.loadWaves() }
    // Back from CREATE, PICKING or DONE goes to backToSelect instead of leaving. Only SELECT hands
    // back to onBack.
    BackHandler { if (state.step == WaveStep.SELECT) onBack() else viewModel.backToSelect() }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text("Wellen-Kommissionierung", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        state.hint?.let { Text(it) }
        // Error and hint can show together, and one OK button clears both through clearMessages.
        if (state.error != null || state.hint != null) TextButton(onClick = viewModel::clearMessages) { Text("OK") }
        // One spinner covers both the list load and any busy action.
        if (state.loading || state.busy) CircularProgressIndicator()

        when (state.step) {
            WaveStep.SELECT -> {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = viewModel::startCreate) { Text("Neue Welle") }
                    OutlinedButton(onClick = viewModel::loadWaves) { Text("Aktualisieren") }
                    OutlinedButton(onClick = onBack) { Text("Zurück") }
                }
                // The empty text waits until loading has ended, so during a load an empty list
                // shows only the spinner.
                if (state.waves.isEmpty() && !state.loading) Text("Keine offenen Wellen")
                state.waves.forEach { w ->
                    Card(Modifier.fillMaxWidth().clickable { viewModel.openWave(w.id) }) {
                        Column(Modifier.padding(12.dp)) {
                            // Falls back to the id when the wave has no number, and to an empty
                            // string for a missing status.
                            Text("${w.waveNumber ?: w.id} · ${w.status ?: ""}", fontWeight = FontWeight.Bold)
                            // Each pair shows a current value against its total, e.g. 3/10 open
                            // positions and 40/120 picked units.
                            Text("${w.orderCount} Aufträge · ${w.openPositionCount}/${w.positionCount} Pos. offen · ${w.pickedUnits}/${w.totalUnits} Stk. · ${w.containerCode ?: ""}")
                            if (w.lockedByOther) Text("In Bearbeitung: ${w.lockedByDeviceName ?: "anderes Gerät"}", color = MaterialTheme.colorScheme.error)
                        }
                    }
                }
            }

            WaveStep.CREATE -> {
                state.orders.forEach { o ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The checkbox's new value is ignored. Each tap toggles the order id in
                        // selectedOrderIds.
                        Checkbox(checked = o.orderId in state.selectedOrderIds, onCheckedChange = { viewModel.toggleOrder(o.orderId) })
                        Column {
                            Text(o.orderNumber, fontWeight = FontWeight.Bold)
                            Text("${o.customerName} · ${o.postalCode} ${o.city} · ${o.marketplace} · ${o.itemCount} Pos.")
                        }
                    }
                }
                // The button is disabled only while busy, so it can be pressed with zero orders
                // selected. The label shows the current selection size.
                Button(onClick = viewModel::createWave, enabled = !state.busy, modifier = Modifier.fillMaxWidth()) {
                    Text("Welle bilden (${state.selectedOrderIds.size})")
                }
                SkippedOrders(state, viewModel)
                OutlinedButton(onClick = viewModel::backToSelect) { Text("Zurück") }
            }

            WaveStep.PICKING -> {
                Text("${state.waveNumber ?: ""} · ${state.containerCode ?: ""}", fontWeight = FontWeight.Bold)
                Text("${state.orderCount} Aufträge · ${state.pickedUnits}/${state.totalUnits} Stk. · ${state.openItems} Pos. offen")
                SkippedOrders(state, viewModel)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    BISTextField(value = code, onValueChange = { code = it }, label = "Code scannen/eingeben", modifier = Modifier.weight(1f))
                    // The field text is sent exactly as typed, then the field is emptied. Blank
                    // input keeps the button disabled.
                    Button(onClick = { viewModel.onScan(code); code = "" }, enabled = code.isNotBlank()) { Text("OK") }
                }
                // The expiry field appears only for the current item, and only while its dto
                // requires an expiry and the item is not done. A blank entry is passed on as null,
                // not as an empty string.
                state.current?.takeIf { it.dto.requiresExpiry && !it.done }?.let { cur ->
                    BISTextField(
                        value = cur.expiryInput ?: "",
                        onValueChange = { viewModel.onExpiryChange(it.ifBlank { null }) },
                        label = "MHD (JJJJ-MM-TT)",
                        modifier = Modifier.fillMaxWidth()
                    )
                }
                // Lists, for each order, the units the last booking went to, and marks orders that
                // booking completed.
                if (state.distribution.isNotEmpty()) {
                    Text("Verteilung der letzten Buchung", fontWeight = FontWeight.Bold)
                    state.distribution.forEach { d ->
                        Text("${d.orderNumber ?: "—"}: ${d.quantity} Stk.${if (d.orderCompleted) " · Auftrag vollständig" else ""}")
                    }
                }
                // Taps select by list index, and currentIndex marks the highlighted card, so both
                // refer to positions in state.items.
                state.items.forEachIndexed { i, item ->
                    Card(Modifier.fillMaxWidth().clickable { viewModel.selectItem(i) }) {
                        // The card body comes from a WaveItemCardContent built per item and run
                        // through with.
                        with(WaveItemCardContent(item, i == state.currentIndex, viewModel, state)) { Anzeige() }
                    }
                }
                // Completing is blocked only while busy, not by open positions.
                Button(onClick = viewModel::completeWave, enabled = !state.busy, modifier = Modifier.fillMaxWidth()) { Text("Welle abschließen") }
                OutlinedButton(onClick = viewModel::backToSelect) { Text("Zur Übersicht") }
            }

            WaveStep.DONE -> {
                Text("Welle ${state.waveNumber ?: ""} abgeschlossen", fontWeight = FontWeight.Bold)
                Button(onClick = viewModel::backToSelect) { Text("Zur Übersicht") }
                OutlinedButton(onClick = onBack) { Text("Fertig") }
            }
        }
    }
}

/**
 * Lists orders that were not taken into the wave, and draws nothing when that list is empty. Each
 * line falls back from orderNumber to orderId to a dash, and from message to reason to an empty
 * string. A resolution, when present, is appended after a dash. The hide button calls
 * dismissSkipped.
 */
@Composable
private fun SkippedOrders(state: WaveUiState, viewModel: WaveViewModel) {
    if (state.skipped.isEmpty()) return
    Text("Nicht übernommen", fontWeight = FontWeight.Bold)
    state.skipped.forEach { s ->
        Text("${s.orderNumber ?: s.orderId ?: "—"}: ${s.message ?: s.reason ?: ""}${s.resolution?.let { " — $it" } ?: ""}")
    }
    TextButton(onClick = viewModel::dismissSkipped) { Text("Ausblenden") }
}
