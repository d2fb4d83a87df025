/*
 * Drives stocktake counting from StocktakeViewModel state. The user picks an open stocktake from a
 * list, counts it as an ERP stocktake item by item or as a free count started by article or by
 * location, and ends in a completed view. The branch shown is chosen by step first and
 * isErpStocktake second, so one state object serves both modes. CountPanel renders the input for
 * the current CountStep and routes confirmations to the free or regular view-model methods by its
 * free flag. A location picker and an incomplete-count warning are drawn over the column whenever
 * their state flags are set. Open stocktakes load once on entry, and the back key unwinds one
 * level per press.
 */
package com.velnotix.wms.ui.stocktake

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.velnotix.wms.ui.components.BISTextField

@Composable
fun StocktakeScreen(
    onBack: () -> Unit,
    viewModel: StocktakeViewModel = hiltViewModel()
) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()

    // Keyed on Unit, so it loads once when the screen enters composition, not on each
    // recomposition; the Aktualisieren button reloads by hand.
    LaunchedEffect(Unit) { viewModel.loadOpenStocktakes() }
    BackHandler {
        // Checked in order: SELECT leaves, COMPLETED returns to the overview, an ERP count steps
        // back once, a free count past ENTRY returns to ENTRY, and a free count at ENTRY goes back
        // to selection.
        when {
            state.step == StocktakeStep.SELECT -> onBack()
            state.step == StocktakeStep.COMPLETED -> viewModel.finishAndReturn()
            state.isErpStocktake -> viewModel.goBackOneCountStep()
            state.freeStep != FreeStep.ENTRY -> viewModel.freeBackToEntry()
            else -> viewModel.goBackToSelection()
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text("Inventur", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        // The error stays on screen until the user confirms it with OK.
        state.errorMessage?.let {
            Text(it, color = MaterialTheme.colorScheme.error)
            TextButton(onClick = viewModel::dismissError) { Text("OK") }
        }
        state.infoMessage?.let { Text(it) }
        // A single spinner stands for any of five busy flags.
        if (state.loadingOpen || state.loadingItems || state.saving || state.resolving || state.freeBooking) CircularProgressIndicator()

        when {
            state.step == StocktakeStep.SELECT -> {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = viewModel::startFreeCount) { Text("Freie Zählung") }
                    OutlinedButton(onClick = viewModel::loadOpenStocktakes) { Text("Aktualisieren") }
                    OutlinedButton(onClick = onBack) { Text("Zurück") }
                }
                // The empty notice waits until loading ends, so it does not flash during the first
                // load.
                if (state.stocktakes.isEmpty() && !state.loadingOpen) Text("Keine offenen Inventuren")
                state.stocktakes.forEach { t ->
                    Card(Modifier.fillMaxWidth().clickable { viewModel.openStocktake(t) }) {
                        Column(Modifier.padding(12.dp)) {
                            // Falls back to stocktakeId when no stocktake number is set.
                            Text("${t.stocktakeNumber ?: t.stocktakeId} · ${t.type ?: ""} · ${t.status ?: ""}", fontWeight = FontWeight.Bold)
                            Text("${t.countedItems}/${t.totalItems} gezählt · ${t.countBasis ?: ""} · ${t.warehouseName ?: ""}")
                            // The note is appended with its separator only when it is non-null.
                            Text("Geplant ${t.scheduledDate ?: "—"} · fällig ${t.dueDate ?: "—"}${t.note?.let { " · $it" } ?: ""}")
                        }
                    }
                }
            }

            state.step == StocktakeStep.COMPLETED -> {
                Text("Inventur abgeschlossen: ${state.completedStatus ?: ""}", fontWeight = FontWeight.Bold)
                Button(onClick = viewModel::finishAndReturn) { Text("Zur Übersicht") }
                OutlinedButton(onClick = onBack) { Text("Fertig") }
            }

            state.isErpStocktake -> ErpCount(state, viewModel)

            else -> FreeCount(state, viewModel)
        }
    }

    // Drawn after the column so it overlays it; the chosen code goes to the ERP or the free
    // handler depending on the mode.
    if (state.showLocationPicker) {
        AlertDialog(
            onDismissRequest = viewModel::closeLocationPicker,
            title = { Text("Lagerplatz wählen") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    BISTextField(value = state.locationSearch, onValueChange = viewModel::onLocationSearchChange, label = "Suchen")
                    if (state.loadingLocations) CircularProgressIndicator()
                    // Filtering runs locally over the already loaded locations on every change of
                    // the search text.
                    state.availableLocations.filter { it.matches(state.locationSearch) }.forEach { l ->
                        TextButton(onClick = { if (state.isErpStocktake) viewModel.selectLocation(l.code) else viewModel.freeSelectLocation(l.code) }) {
                            Text("${l.code}${l.name?.let { " · $it" } ?: ""}")
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = viewModel::closeLocationPicker) { Text("Schließen") } },
        )
    }
    if (state.showIncompleteWarning) {
        AlertDialog(
            onDismissRequest = viewModel::dismissIncompleteWarning,
            title = { Text("Nicht alles gezählt") },
            text = { Text("${state.openItemCount} Position(en) sind noch nicht gezählt. Trotzdem abschließen?") },
            confirmButton = { TextButton(onClick = viewModel::confirmCompleteDespiteOpenItems) { Text("Abschließen") } },
            dismissButton = { TextButton(onClick = viewModel::dismissIncompleteWarning) { Text("Weiter zählen") } },
        )
    }
}

@Composable
private fun ErpCount(state: StocktakeUiState, viewModel: StocktakeViewModel) {
    // Progress reads as current position over item count, e.g. Position 3/20.
    Text("${state.selected?.stocktakeNumber ?: ""} · Position ${state.currentPosition}/${state.items.size}", fontWeight = FontWeight.Bold)
    Text("${state.countedItemCount} gezählt · ${state.openItemCount} offen${if (state.hasUnsavedCounts) " · nicht übertragen" else ""}")
    val item = state.currentItem
    // With no current item, the all-counted note waits until items finish loading, so nothing
    // misleading shows during a load.
    if (item == null) {
        if (!state.loadingItems) Text("Alle Positionen gezählt.")
    } else {
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(12.dp)) {
                Text(item.articleName, fontWeight = FontWeight.Bold)
                Text("${item.articleSku} · ${item.ean ?: ""} · Platz ${item.storageLocationCode ?: "—"} ${item.zone ?: ""}")
                // The expected quantity is shown only when the stocktake settings allow it.
                if (state.settings.showExpectedQuantity) Text("Soll: ${item.expectedQuantity}")
                if (item.counted) Text("Gezählt: ${item.countedQuantity}")
            }
        }
        CountPanel(state, viewModel, free = false)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = viewModel::skipCurrentItem) { Text("Überspringen") }
            OutlinedButton(onClick = viewModel::goBackOneCountStep) { Text("Schritt zurück") }
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Transfer is offered only when unsaved counts exist and no save is running.
        OutlinedButton(onClick = { viewModel.saveCounts() }, enabled = state.hasUnsavedCounts && !state.saving) { Text("Übertragen") }
        Button(onClick = viewModel::requestComplete, enabled = !state.saving) { Text("Inventur abschließen") }
    }
    OutlinedButton(onClick = viewModel::goBackToSelection) { Text("Zur Übersicht") }
}

@Composable
private fun FreeCount(state: StocktakeUiState, viewModel: StocktakeViewModel) {
    Text("Freie Zählung${state.freeLocationCode?.let { " · Platz $it" } ?: ""}", fontWeight = FontWeight.Bold)
    when (state.freeStep) {
        FreeStep.ENTRY -> {
            Button(onClick = viewModel::freeChooseArticleEntry, modifier = Modifier.fillMaxWidth()) { Text("Artikel zählen") }
            Button(onClick = viewModel::freeChooseLocationEntry, modifier = Modifier.fillMaxWidth()) { Text("Lagerplatz zählen") }
        }
        // Article and location-list entry share the scan row and the tappable article list below
        // it.
        FreeStep.ARTICLE, FreeStep.LOCATION_LIST -> {
            ScanRow(state, viewModel, label = "Artikel scannen/eingeben") { viewModel.freeLoadArticle(it) }
            state.freeLocationArticles.forEach { a ->
                Text("${a.articleNumber ?: ""} · ${a.name ?: ""} · ${a.ean ?: ""} · Bestand ${a.stock}",
                    modifier = Modifier.fillMaxWidth().clickable { viewModel.freeSelectLocationArticle(a.articleId) }.padding(vertical = 4.dp))
            }
        }
        FreeStep.COUNT -> {
            state.freeArticle?.let { a ->
                Text("${a.name ?: ""} · ${a.articleNumber ?: ""}", fontWeight = FontWeight.Bold)
                // A missing stock figure shows as 0.
                Text("Bestand: ${a.stock ?: 0} (Lager ${a.warehouseStock ?: 0})")
            }
            CountPanel(state, viewModel, free = true)
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The back button is hidden at ENTRY, matching the back key, which leaves the free count
        // from there.
        if (state.freeStep != FreeStep.ENTRY) OutlinedButton(onClick = viewModel::freeBackToEntry) { Text("Zurück") }
        OutlinedButton(onClick = viewModel::goBackToSelection) { Text("Zur Übersicht") }
    }
}

/** The input panel of the current count step; [free] chooses the free-count confirmations. */
@Composable
private fun CountPanel(state: StocktakeUiState, viewModel: StocktakeViewModel, free: Boolean) {
    // The numeric keyboard is used only for the quantity and second-count fields.
    val number = KeyboardOptions(keyboardType = KeyboardType.Number)
    when (state.countStep) {
        CountStep.LOCATION -> {
            // With a known location code the user is asked to scan it; when the current item or
            // its code is null, they are asked to assign one.
            Text(state.currentItem?.storageLocationCode?.let { "Lagerplatz $it scannen" } ?: "Lagerplatz zuweisen")
            ScanRow(state, viewModel, label = "Lagerplatz") { viewModel.onScan(it) }
            OutlinedButton(onClick = viewModel::openLocationPicker) { Text("Aus Liste wählen") }
        }
        CountStep.ARTICLE -> ScanRow(state, viewModel, label = "Artikel scannen/eingeben") { viewModel.onScan(it) }
        CountStep.QUANTITY -> {
            BISTextField(value = state.quantityInput, onValueChange = viewModel::onQuantityInputChange, label = "Menge",
                modifier = Modifier.fillMaxWidth(), keyboardOptions = number)
            Button(onClick = { if (free) viewModel.freeConfirmQuantity() else viewModel.confirmQuantity() }, enabled = !state.freeBooking) { Text("Bestätigen") }
        }
        CountStep.SECOND_COUNT -> {
            Text("Abweichung — bitte erneut zählen")
            BISTextField(value = state.secondCountInput, onValueChange = viewModel::onSecondCountInputChange, label = "Zweite Zählung",
                modifier = Modifier.fillMaxWidth(), keyboardOptions = number)
            // The second count has a single confirm method, used by both modes.
            Button(onClick = viewModel::confirmSecondCount) { Text("Bestätigen") }
        }
        CountStep.BATCH -> {
            BISTextField(value = state.batchInput, onValueChange = viewModel::onBatchInputChange, label = "Charge", modifier = Modifier.fillMaxWidth())
            Button(onClick = { if (free) viewModel.freeConfirmBatch() else viewModel.confirmBatch() }) { Text("Bestätigen") }
        }
        CountStep.EXPIRY -> {
            BISTextField(value = state.expiryInput, onValueChange = viewModel::onExpiryInputChange, label = "MHD (JJJJ-MM-TT)", modifier = Modifier.fillMaxWidth())
            Button(onClick = { if (free) viewModel.freeConfirmExpiry() else viewModel.confirmExpiry() }) { Text("Bestätigen") }
        }
        CountStep.BATCH_MORE -> {
            // Lists the batches collected so far and the quantity captured, before adding another
            // batch or closing the article.
            state.collectedBatches.forEach { Text(it.label) }
            state.pendingQuantity?.let { Text("Erfasst: $it") }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { if (free) viewModel.freeAddAnotherBatch() else viewModel.addAnotherBatch() }) { Text("Weitere Charge") }
                Button(onClick = { if (free) viewModel.freeFinishArticleBatches() else viewModel.finishArticleBatches() }, enabled = !state.freeBooking) {
                    Text("Artikel abschließen")
                }
            }
        }
        CountStep.SERIAL -> {
            Row(verticalAlignment = Alignment.CenterVertically) {
                BISTextField(value = state.serialInput, onValueChange = viewModel::onSerialInputChange, label = "Seriennummer", modifier = Modifier.weight(1f))
                Button(onClick = viewModel::addSerialFromInput) { Text("+") }
            }
            // Each collected serial gets its own remove button, and removal is by serial value.
            state.collectedSerials.forEach { s ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(s, Modifier.weight(1f))
                    TextButton(onClick = { viewModel.removeSerial(s) }) { Text("Entfernen") }
                }
            }
            Button(onClick = viewModel::confirmSerials) { Text("Seriennummern übernehmen") }
        }
    }
}

@Composable
private fun ScanRow(state: StocktakeUiState, viewModel: StocktakeViewModel, label: String, onSubmit: (String) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        BISTextField(value = state.scanInput, onValueChange = viewModel::onScanInputChange, label = label, modifier = Modifier.weight(1f))
        // Input is trimmed before submit; the button is off for blank text, so whitespace alone
        // never submits.
        Button(onClick = { onSubmit(state.scanInput.trim()) }, enabled = state.scanInput.isNotBlank()) { Text("OK") }
    }
}
