/*
 * Builds the settings screen as five stacked sections, each reading its own source. The transit
 * location name comes from TransitLocationViewModel, and the display options come from a private
 * SharedPreferences file. Print relay queue figures come from a Hilt entry-point repository, and
 * the Bluetooth scanner controls come from ScanViewModel. Read-only tenant MDE settings come from
 * a second entry-point repository. Sections without a view model look up their repository through
 * EntryPointAccessors inside remember, so the lookup happens once while the section stays
 * composed. Switches and radio rows write through at once; only the transit location name is saved
 * by an explicit button.
 */
package com.velnotix.wms.ui.settings

import android.Manifest
import android.content.Context
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.velnotix.wms.R
import com.velnotix.wms.ui.components.BISTextField
import com.velnotix.wms.ui.label.BisprintRelayEntryPoint
import com.velnotix.wms.ui.scan.ScanViewModel
import com.velnotix.wms.ui.theme.ThemeMode
import dagger.hilt.android.EntryPointAccessors
import de.velnotix.shared.bisprint.PrintJobWorker
import kotlinx.coroutines.launch

/** Pending jobs older than this (two relay intervals) count as stuck. */
private const val STUCK_AFTER_MS = 30 * 60 * 1000L

/**
 * Both view models default to hiltViewModel, so they belong to the current ViewModelStoreOwner and
 * survive recomposition.
 */
@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    transitViewModel: TransitLocationViewModel = hiltViewModel(),
    scanViewModel: ScanViewModel = hiltViewModel()
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text("Zurück") }
            Text("Einstellungen", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        }
        TransitLocationSection(transitViewModel)
        HorizontalDivider()
        DisplaySection()
        HorizontalDivider()
        PrintRelaySection()
        HorizontalDivider()
        ScannerSection(scanViewModel)
        HorizontalDivider()
        MdeSettingsSection()
    }
}

@Composable
private fun SectionTitle(text: String) {
    Text(text, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
}

@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The whole row is toggleable and the Switch gets a null onCheckedChange, so a tap anywhere on
    // the row flips the value through one handler.
    Row(Modifier.fillMaxWidth().toggleable(value = checked, onValueChange = onChange), verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = null)
    }
}

@Composable
private fun TransitLocationSection(viewModel: TransitLocationViewModel) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    SectionTitle("Umlagerungsplatz")
    // Editing is blocked while the name is loading or saving, so the text cannot change under an
    // unfinished load or save.
    BISTextField(
        value = state.name,
        onValueChange = viewModel::onNameChange,
        label = "Name des Umlagerungsplatzes",
        modifier = Modifier.fillMaxWidth(),
        enabled = !state.loading && !state.saving
    )
    // Counter from the current length, e.g. a twelve-character name shows 12/40.
    Text("${state.name.length}/40", style = MaterialTheme.typography.bodySmall)
    // The fallback hint appears only when the field is empty and a fallback name is known.
    if (state.name.isEmpty() && state.fallbackName != null) {
        Text("Ohne Eingabe gilt: ${state.fallbackName}", style = MaterialTheme.typography.bodySmall)
    }
    state.error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
    state.message?.let { Text(it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall) }
    Button(onClick = viewModel::save, enabled = !state.loading && !state.saving) {
        Text(if (state.saving) "Speichert …" else "Speichern")
    }
}

@Composable
private fun DisplaySection() {
    val context = LocalContext.current
    // MainActivity listens to this file and applies each change at once.
    val prefs = remember { context.getSharedPreferences("display_settings", Context.MODE_PRIVATE) }
    // Both switches default to true when the key has never been written.
    var hideBars by remember { mutableStateOf(prefs.getBoolean("hide_system_bars", true)) }
    var suppressKeyboard by remember { mutableStateOf(prefs.getBoolean("suppress_soft_keyboard", true)) }
    var theme by remember {
        // valueOf throws for a missing or unknown name; a null preference becomes "", which
        // throws, and runCatching turns that into FOLLOW_SYSTEM. A stored "DARK" gives DARK.
        mutableStateOf(runCatching { ThemeMode.valueOf(prefs.getString("theme_mode", null) ?: "") }.getOrDefault(ThemeMode.FOLLOW_SYSTEM))
    }
    SectionTitle("Anzeige")
    SwitchRow("Systemleisten ausblenden", hideBars) {
        // Local state changes first so the switch flips at once; apply() writes the file
        // asynchronously.
        hideBars = it
        prefs.edit().putBoolean("hide_system_bars", it).apply()
    }
    SwitchRow("Bildschirmtastatur unterdrücken", suppressKeyboard) {
        suppressKeyboard = it
        prefs.edit().putBoolean("suppress_soft_keyboard", it).apply()
    }
    Text("Design")
    // mode.name is stored, which is the exact string valueOf above reads back.
    listOf(ThemeMode.FOLLOW_SYSTEM to "Wie System", ThemeMode.LIGHT to "Hell", ThemeMode.DARK to "Dunkel").forEach { (mode, label) ->
        Row(Modifier.fillMaxWidth().selectable(selected = theme == mode, onClick = {
            theme = mode
            prefs.edit().putString("theme_mode", mode.name).apply()
        }), verticalAlignment = Alignment.CenterVertically) {
            // The RadioButton takes no click of its own; the row's selectable handles it.
            RadioButton(selected = theme == mode, onClick = null)
            Text(label)
        }
    }
}

@Composable
private fun PrintRelaySection() {
    val context = LocalContext.current
    val repo = remember {
        EntryPointAccessors.fromApplication(context.applicationContext, BisprintRelayEntryPoint::class.java).printJobRepository()
    }
    val scope = rememberCoroutineScope()
    // Read once when the section enters composition; it is not observed, so a change made
    // elsewhere is not reflected here.
    var enabled by remember { mutableStateOf(repo.isRelayEnabled()) }
    // The counts show 0, and the oldest timestamp null, until each flow emits.
    val pending by remember { repo.observePendingCount() }.collectAsStateWithLifecycle(0)
    val failed by remember { repo.observeFailedCount() }.collectAsStateWithLifecycle(0)
    val oldestPending by remember { repo.observeOldestPendingCreatedAt() }.collectAsStateWithLifecycle(null)

    SectionTitle(stringResource(R.string.bisprint_relay_title))
    Text(stringResource(R.string.bisprint_relay_subtitle), style = MaterialTheme.typography.bodySmall)
    SwitchRow(stringResource(if (enabled) R.string.bisprint_relay_enabled_hint else R.string.bisprint_relay_disabled_hint), enabled) {
        enabled = it
        repo.setRelayEnabled(it)
        // The stored flag and the worker schedule are changed together: enabling schedules the
        // periodic job, disabling cancels it.
        if (it) PrintJobWorker.schedulePeriodic(context) else PrintJobWorker.cancelPeriodic(context)
    }
    Text(stringResource(R.string.bisprint_relay_pending_count, pending))
    Text(stringResource(R.string.bisprint_relay_failed_count, failed))
    val oldest = oldestPending
    // Stuck means the oldest pending job is older than STUCK_AFTER_MS (1,800,000 ms); created 40
    // minutes ago gives 2,400,000 ms, so the warning shows. The time is read only during
    // composition, so the warning appears on the next recomposition after the threshold passes.
    if (oldest != null && System.currentTimeMillis() - oldest > STUCK_AFTER_MS) {
        Text(stringResource(R.string.bisprint_relay_stuck_warning), color = MaterialTheme.colorScheme.error)
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Runs in the composition's coroutine scope, which is cancelled if the section leaves
        // composition; offered only when failed jobs exist.
        OutlinedButton(onClick = { scope.launch { repo.requeueFailedJobs() } }, enabled = failed > 0) {
            Text(stringResource(R.string.bisprint_relay_retry_failed))
        }
        // A manual run is offered only while the relay is switched on.
        OutlinedButton(onClick = { PrintJobWorker.runOnce(context) }, enabled = enabled) {
            Text(stringResource(R.string.bisprint_relay_run_now))
        }
    }
}

@Composable
private fun ScannerSection(viewModel: ScanViewModel) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // Only when every requested permission is granted does it initialize and discover; a partial
    // grant does nothing.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        if (granted.values.all { it }) { viewModel.initialize(); viewModel.discover() }
    }
    SectionTitle("Bluetooth-Scanner")
    Text("Status: ${state.scannerState}")
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // initialize always precedes discover, the same order used after a permission grant.
        OutlinedButton(onClick = { viewModel.initialize(); viewModel.discover() }) { Text("Scanner suchen") }
        OutlinedButton(onClick = viewModel::startScanning) { Text("Start") }
        OutlinedButton(onClick = viewModel::stopScanning) { Text("Stopp") }
    }
    state.discoveredDevices.forEach { device ->
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("${device.name} (${device.address})", modifier = Modifier.weight(1f))
            TextButton(onClick = { viewModel.connect(device) }) { Text("Verbinden") }
        }
    }
    state.lastScan?.let { Text("Letzter Scan: $it") }
    state.error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
    state.requiredPermission?.let { permission ->
        Text("Berechtigung fehlt: $permission", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        // The scanner checks BLUETOOTH_SCAN as well as the one permission it names, so both are asked for.
        val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) arrayOf(permission, Manifest.permission.BLUETOOTH_SCAN) else arrayOf(permission)
        // distinct drops the duplicate when the named permission is BLUETOOTH_SCAN itself, e.g.
        // [BLUETOOTH_SCAN, BLUETOOTH_SCAN] becomes one request.
        Button(onClick = { permissionLauncher.launch(permissions.distinct().toTypedArray()) }) { Text("Berechtigung erteilen") }
    }
}

@Composable
private fun MdeSettingsSection() {
    val context = LocalContext.current
    val repo = remember {
        EntryPointAccessors.fromApplication(context.applicationContext, SettingsEntryPoint::class.java).mdeSettingsRepository()
    }
    // settings needs no initial value here because it is collected as a StateFlow that already
    // holds one.
    val settings by repo.settings.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    var refreshing by remember { mutableStateOf(false) }
    var refreshFailed by remember { mutableStateOf(false) }

    SectionTitle("MDE-Einstellungen des Mandanten")
    Text("Bildschirmtastatur unterdrücken: ${if (settings.suppressSoftKeyboard) "ja" else "nein"}")
    Text("MHD: ${settings.mhdYearsPast} Jahre zurück, ${settings.mhdYearsForward} Jahre voraus")
    // An empty default location code shows a dash instead of a blank.
    Text("Standard-Lagerplatz: ${settings.defaultStorageLocationCode.ifEmpty { "–" }}")
    Text("Einkaufspreis beim Wareneingang erfassen: ${if (settings.capturePurchasePriceOnReceipt) "ja" else "nein"}")
    if (refreshFailed) {
        Text("Aktualisieren fehlgeschlagen – gespeicherte Werte.", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
    }
    // refreshing is set before the launch so the button disables on the same frame.
    OutlinedButton(onClick = {
        refreshing = true
        scope.launch {
            // refresh reports success as a Boolean; a failure keeps showing the stored values and
            // sets the notice, and a later success clears it.
            refreshFailed = !repo.refresh()
            refreshing = false
        }
    }, enabled = !refreshing) { Text("Aktualisieren") }
    Spacer(Modifier.height(16.dp))
}
