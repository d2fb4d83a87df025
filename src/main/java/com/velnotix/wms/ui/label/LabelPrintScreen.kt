/*
 * Renders the label-printing flow: pick a printer transport and its target, set the copy count,
 * look up an article by a scanned or typed code, then print. LabelPrintViewModel's uiState holds
 * the state the screen shows; the screen itself keeps only the not-yet-sent code text and forwards
 * each user action to a view-model method. The print button needs a loaded article and a
 * configured printer, and stays disabled while a print runs.
 */
package com.velnotix.wms.ui.label

import android.Manifest
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
fun LabelPrintScreen(
    onBack: () -> Unit,
    viewModel: LabelPrintViewModel = hiltViewModel()
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so state
    // updates reach the screen only while it is visible.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // The typed or scanned code stays local until Suchen is pressed. It uses remember, not
    // rememberSaveable, so it is lost on configuration changes.
    var code by remember { mutableStateOf("") }
    // The callback ignores the granted flag, so refreshBtDevices runs after the permission dialog
    // whether the user allowed or denied it.
    val btPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        viewModel.refreshBtDevices()
    }
    // System back calls onBack, the same action as the Zurück button.
    BackHandler(onBack = onBack)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text("Zurück") }
            Text("Etiketten drucken", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        }

        Text("Drucker", fontWeight = FontWeight.Bold)
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // One chip per PrinterTransport entry. The when below has one branch per entry, so a
            // new entry also needs a new branch there.
            PrinterTransport.entries.forEach { t ->
                FilterChip(selected = state.transport == t, onClick = { viewModel.setTransport(t) }, label = { Text(t.name) })
            }
        }
        when (state.transport) {
            PrinterTransport.NETWORK -> {
                OutlinedTextField(state.printerHost, viewModel::setPrinterHost, label = { Text("Host / IP") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                // Text that doesn't parse as an Int is dropped and the field keeps showing the
                // stored port. For example, deleting the last digit of "9" gives "", which is
                // ignored, so 9 stays shown; letters are ignored the same way.
                OutlinedTextField(
                    state.printerPort.toString(),
                    { v -> v.toIntOrNull()?.let(viewModel::setPrinterPort) },
                    label = { Text("Port") },
                    singleLine = true
                )
            }
            PrinterTransport.BLUETOOTH -> {
                Text("Gewählt: ${state.btName.ifBlank { "—" }} ${state.btMac}")
                // From Android 12 (API level S), reading bonded devices needs the runtime
                // permission BLUETOOTH_CONNECT, so it is requested first. Older versions refresh
                // at once.
                OutlinedButton(onClick = {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) btPermission.launch(Manifest.permission.BLUETOOTH_CONNECT)
                    else viewModel.refreshBtDevices()
                }) { Text("Gekoppelte Geräte laden") }
                // Tapping a row selects that device; its name and MAC then appear in the Gewählt
                // line above.
                state.bondedBtDevices.forEach { d ->
                    Text("${d.name} (${d.mac})", Modifier.fillMaxWidth().clickable { viewModel.selectBtDevice(d) }.padding(vertical = 6.dp))
                }
            }
            PrinterTransport.USB -> {
                Text("Gewählt: ${state.usbName.ifBlank { "—" }}")
                OutlinedButton(onClick = viewModel::refreshUsbDevices) { Text("USB-Geräte laden") }
                state.usbDevices.forEach { d ->
                    Text(d.name, Modifier.fillMaxWidth().clickable { viewModel.selectUsbDevice(d) }.padding(vertical = 6.dp))
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Kopien: ")
            // The screen does no bounds check: with copies at 1, the minus button passes 0 to
            // setCopies unchanged, and the label shows whatever the state then holds.
            OutlinedButton(onClick = { viewModel.setCopies(state.copies - 1) }) { Text("−") }
            Text("  ${state.copies}  ")
            OutlinedButton(onClick = { viewModel.setCopies(state.copies + 1) }) { Text("+") }
        }
        Text(if (state.printerConfigured) "Drucker eingerichtet" else "Drucker nicht eingerichtet")
        HorizontalDivider()

        OutlinedTextField(code, { code = it }, label = { Text("Artikel scannen / EAN") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The code is handed to the view model and the field cleared at once, so it is ready
            // for the next scan. The sent value reappears through state.scannedBarcode.
            Button(onClick = { viewModel.onBarcodeScanned(code); code = "" }) { Text("Suchen") }
            OutlinedButton(onClick = viewModel::clearScan) { Text("Neu") }
        }
        if (state.loading) CircularProgressIndicator()
        if (state.scannedBarcode.isNotBlank()) Text("Gescannt: ${state.scannedBarcode}")
        state.article?.let { a ->
            Text(a.name ?: "", fontWeight = FontWeight.Bold)
            Text("Art.-Nr.: ${a.articleNumber ?: ""}")
            // format uses the device's default locale, so the decimal separator follows it; for
            // example, 3.5 shows as "€ 3,50" under a German locale.
            a.price?.let { Text("€ %.2f".format(it)) }
            // Shows ean, falls back to barcode, then to an empty string.
            Text("EAN: ${a.ean ?: a.barcode ?: ""}")
        }
        // Disabling the button while printing also blocks repeated taps from starting a second
        // print.
        Button(
            onClick = viewModel::printLabel,
            enabled = state.article != null && state.printerConfigured && !state.printing,
            modifier = Modifier.fillMaxWidth()
        ) {
            if (state.printing) CircularProgressIndicator() else Text("Drucken")
        }
        state.message?.let {
            // Errors use the theme's error colour; other messages use a fixed green that does not
            // follow the theme.
            Text(it, color = if (state.messageIsError) MaterialTheme.colorScheme.error else Color(0xFF2E7D32))
        }
    }
}
