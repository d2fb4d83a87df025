/*
 * Renders a stock-transfer form as one Compose function. It shows source and target warehouse
 * fields, the entered lines with quantity controls, summary counters, and the book and clear
 * buttons. Every user action is forwarded to TransferViewModel, and every value shown comes from
 * its uiState. The only local state is whether the manual barcode dialog is open. Whether booking
 * is allowed, and what the lines hold, is decided by the view model, so this screen only reads
 * canBook, booking and the counters.
 */
package com.velnotix.wms.ui.transfer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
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
import com.velnotix.wms.ui.components.ManualEntryDialog

@Composable
fun TransferScreen(
    onBack: () -> Unit,
    viewModel: TransferViewModel = hiltViewModel()
) {
    // collectAsStateWithLifecycle stops collecting while the screen is below the started state. On
    // return it shows the latest state, not each intermediate one.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // Scanner scans reach the view model directly; this dialog is the manual entry.
    var manualOpen by remember { mutableStateOf(false) }

    // The whole form scrolls as one column, so a long line list pushes the buttons down instead of
    // cutting them off. The lines are not a lazy list, so every line is composed at once.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text("Zurück") }
            Text("Umbuchung", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        }
        BISTextField(value = state.fromWarehouse, onValueChange = viewModel::onFromWarehouseChange, label = "Von Lager", modifier = Modifier.fillMaxWidth())
        BISTextField(value = state.toWarehouse, onValueChange = viewModel::onToWarehouseChange, label = "Nach Lager", modifier = Modifier.fillMaxWidth())
        OutlinedButton(onClick = { manualOpen = true }, modifier = Modifier.fillMaxWidth()) { Text("Barcode eingeben") }

        // This text and the transfer number below appear only while the view model holds a
        // non-null value.
        state.lastMessage?.let { Text(it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall) }
        state.lastTransferId?.let { Text("Umbuchung Nr. $it", style = MaterialTheme.typography.bodySmall) }

        // Each row's buttons pass the line's barcode, not its position, so the view model
        // identifies lines by barcode.
        state.lines.forEach { line ->
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(line.barcode, modifier = Modifier.weight(1f))
                TextButton(onClick = { viewModel.decrementLine(line.barcode) }) { Text("−") }
                Text("${line.quantity}", fontWeight = FontWeight.Bold)
                TextButton(onClick = { viewModel.incrementLine(line.barcode) }) { Text("+") }
                TextButton(onClick = { viewModel.removeLine(line.barcode) }) { Text("Entfernen") }
            }
        }
        // Shows the state's distinctItems and totalItems side by side under the labels Positionen
        // and Stück.
        Text("${state.distinctItems} Positionen, ${state.totalItems} Stück", style = MaterialTheme.typography.bodyMedium)

        // Only canBook decides whether the button is enabled. The booking flag changes just the
        // label.
        Button(onClick = viewModel::bookTransfer, enabled = state.canBook, modifier = Modifier.fillMaxWidth()) {
            Text(if (state.booking) "Wird gebucht …" else "Umbuchen")
        }
        // Clearing is disabled while booking is true, unlike the book button, which depends only
        // on canBook.
        OutlinedButton(onClick = viewModel::clearAll, enabled = !state.booking, modifier = Modifier.fillMaxWidth()) { Text("Alles löschen") }
    }

    // The dialog sits outside the scrolled Column, so it is not part of the form's layout. initial
    // is a constant empty string, so each opening starts blank. Confirm closes the dialog first
    // and then hands the code to addBarcode.
    if (manualOpen) {
        ManualEntryDialog(
            initial = "",
            accent = MaterialTheme.colorScheme.primary,
            onDismiss = { manualOpen = false },
            onConfirm = { code -> manualOpen = false; viewModel.addBarcode(code) },
            confirmLabel = "Hinzufügen",
            allowLetters = true,
        )
    }
}
