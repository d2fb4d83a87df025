/*
 * Renders the home dashboard: a title row with logout, a warehouse picker, today's counts and a
 * grid of navigation tiles. Three view models feed it. DashboardViewModel supplies the counts
 * along with loading and error state, WarehouseSelectorViewModel the warehouse list and the active
 * choice, and LoginViewModel only the logout. Choosing a warehouse changes active, which makes the
 * LaunchedEffect call refresh. Each tile calls one of the navigation lambdas the caller passes in.
 */
package com.velnotix.wms.ui.landing

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.AssignmentReturn
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Inventory
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.RemoveCircle
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material.icons.filled.Waves
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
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
import com.velnotix.wms.ui.login.LoginViewModel
import com.velnotix.wms.ui.theme.AccentGreen
import com.velnotix.wms.ui.theme.AccentOrange
import com.velnotix.wms.ui.theme.AccentRed
import com.velnotix.wms.ui.theme.AccentYellow
import com.velnotix.wms.ui.theme.PrimaryTeal

@Composable
fun LandingScreen(
    onLogin: () -> Unit,
    onReceipt: () -> Unit,
    onTransfer: () -> Unit,
    onStocktake: () -> Unit,
    onAdjustmentPlus: () -> Unit,
    onAdjustmentMinus: () -> Unit,
    onReturnAcceptance: () -> Unit,
    onSupplierOrder: () -> Unit,
    onPicking: () -> Unit,
    onWave: () -> Unit,
    onPacking: () -> Unit,
    onArticleInfo: () -> Unit,
    onLabelPrint: () -> Unit,
    onSettings: () -> Unit,
    dashboardViewModel: DashboardViewModel = hiltViewModel(),
    warehouseViewModel: WarehouseSelectorViewModel = hiltViewModel(),
    loginViewModel: LoginViewModel = hiltViewModel()
) {
    // Each flow is collected on its own, so any one of them emitting recomposes the screen.
    val state by dashboardViewModel.state.collectAsStateWithLifecycle()
    val warehouses by warehouseViewModel.warehouses.collectAsStateWithLifecycle()
    val active by warehouseViewModel.activeWarehouse.collectAsStateWithLifecycle()
    // Local open flag for the warehouse menu; it goes false on dismiss and before a chosen
    // warehouse is applied.
    var pickerOpen by remember { mutableStateOf(false) }

    // The dashboard reads the active warehouse only per refresh, so each change reloads it.
    LaunchedEffect(active?.id) { dashboardViewModel.refresh() }

    // data is null until the dashboard has loaded, and then every badge below is null too.
    val data = state.data
    // Each tile is paired with an optional badge text. Only five tiles get one, and only when data
    // exists; for example, openPicklists.count = 4 shows "4 offen" under Kommissionierung. List
    // order is grid order, read three per row.
    val actions = listOf(
        DashboardAction(Icons.Filled.Inventory, "Wareneingang", AccentGreen, onReceipt) to data?.let { "${it.today.receipts} heute" },
        DashboardAction(Icons.Filled.SwapHoriz, "Umlagerung", PrimaryTeal, onTransfer) to null,
        DashboardAction(Icons.Filled.Checklist, "Inventur", AccentYellow, onStocktake) to data?.let { "${it.openStocktakes.count} offen" },
        DashboardAction(Icons.Filled.AddCircle, "Zugang", AccentGreen, onAdjustmentPlus) to null,
        DashboardAction(Icons.Filled.RemoveCircle, "Abgang", AccentRed, onAdjustmentMinus) to null,
        DashboardAction(Icons.AutoMirrored.Filled.AssignmentReturn, "Retouren", AccentOrange, onReturnAcceptance) to data?.let { "${it.openReturns.count} offen" },
        DashboardAction(Icons.Filled.LocalShipping, "Lieferantenbestellungen", PrimaryTeal, onSupplierOrder) to data?.let { "${it.openSupplierOrders.count} offen" },
        DashboardAction(Icons.Filled.ShoppingCart, "Kommissionierung", AccentOrange, onPicking) to data?.let { "${it.openPicklists.count} offen" },
        DashboardAction(Icons.Filled.Waves, "Wellen", AccentYellow, onWave) to null,
        DashboardAction(Icons.Filled.Inventory2, "Packen", AccentGreen, onPacking) to null,
        DashboardAction(Icons.Filled.Info, "Artikelinfo", PrimaryTeal, onArticleInfo) to null,
        DashboardAction(Icons.Filled.Print, "Etikettendruck", AccentOrange, onLabelPrint) to null,
        DashboardAction(Icons.Filled.Settings, "Einstellungen", PrimaryTeal, onSettings) to null,
    )

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("VelnoTix Lager", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            // logout is called first and onLogin follows at once, without waiting for any result
            // from it.
            TextButton(onClick = { loginViewModel.logout(); onLogin() }) {
                Icon(Icons.AutoMirrored.Filled.Logout, contentDescription = null)
                Text("Abmelden")
            }
        }

        // Lagerwahl oben; die Auswahl lädt die Zahlen über den Effekt oben neu.
        Box {
            // While active is null the button reads "kein Lager gewählt".
            OutlinedButton(onClick = { pickerOpen = true }, modifier = Modifier.fillMaxWidth()) {
                Text("Lager: " + (active?.name ?: "kein Lager gewählt"), modifier = Modifier.weight(1f))
                Icon(Icons.Filled.ArrowDropDown, contentDescription = null)
            }
            DropdownMenu(expanded = pickerOpen, onDismissRequest = { pickerOpen = false }) {
                // Each entry joins only its non-null parts. For example, name "Hauptlager", code
                // "HL" and isDefault true give "Hauptlager · HL · Standard"; a null code just
                // drops out. Choosing an entry closes the menu and then calls select with that id.
                warehouses.forEach { w ->
                    DropdownMenuItem(
                        text = { Text(listOfNotNull(w.name, w.code, "Standard".takeIf { w.isDefault }).joinToString(" · ")) },
                        onClick = { pickerOpen = false; warehouseViewModel.select(w.id) }
                    )
                }
            }
        }

        Spacer(Modifier.height(8.dp))
        // loading, error and data are read separately, so the spinner, an error and earlier
        // numbers can all show at once.
        if (state.loading) CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
        state.error?.let {
            Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            // Retry calls the same refresh that the warehouse effect uses.
            TextButton(onClick = dashboardViewModel::refresh) { Text("Erneut laden") }
        }
        // The daily summary line appears only when data and its today block are both present.
        data?.today?.let {
            Text("Heute: ${it.receipts} Wareneingänge · ${it.receiptQuantity} Stück · ${it.corrections} Korrekturen", style = MaterialTheme.typography.bodyMedium)
        }
        Spacer(Modifier.height(12.dp))

        // Tiles are laid out three per row. The 13 actions give four full rows and a last row of
        // one. repeat pads that row with two weighted spacers, so the single tile keeps a third of
        // the width instead of stretching.
        actions.chunked(3).forEach { row ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                row.forEach { (action, badge) -> DashboardTile(action, badge, Modifier.weight(1f)) }
                repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
            }
            Spacer(Modifier.height(8.dp))
        }
    }
}

/**
 * Draws one dashboard tile. Card's onClick makes the whole tile the touch target for the action.
 */
@Composable
private fun DashboardTile(action: DashboardAction, badge: String?, modifier: Modifier) {
    // The fixed 96 dp height keeps tiles with and without a badge the same size, so rows line up.
    Card(onClick = action.onClick, modifier = modifier.height(96.dp)) {
        Column(
            Modifier.fillMaxSize().padding(8.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The icon has no content description, so screen readers announce only the title text.
            Icon(action.icon, contentDescription = null, tint = action.accent)
            Text(action.title, style = MaterialTheme.typography.labelLarge)
            // The badge is tinted with the tile's accent colour and is left out when null.
            badge?.let { Text(it, style = MaterialTheme.typography.labelSmall, color = action.accent) }
        }
    }
}
