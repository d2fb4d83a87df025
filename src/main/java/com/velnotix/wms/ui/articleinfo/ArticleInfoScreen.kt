package com.velnotix.wms.ui.articleinfo

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import com.velnotix.wms.ui.components.BISTextField
import com.velnotix.wms.ui.components.BarcodeScanField
import de.velnotix.shared.wawi.MdeArticleInfo
import java.io.File

@Composable
fun ArticleInfoScreen(
    onBack: () -> Unit,
    viewModel: ArticleInfoViewModel = hiltViewModel()
) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val focus = remember { FocusRequester() }

    // Saved sections and packaging presets load once on entry; nothing in the VM starts them.
    LaunchedEffect(Unit) {
        viewModel.loadViewConfig()
        viewModel.loadPackagingPresets()
    }

    // Camera: the photo goes to a cache file shared through the manifest's FileProvider (res/xml/file_paths).
    var cameraUri by rememberSaveable { mutableStateOf<Uri?>(null) }
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        cameraUri?.takeIf { saved }?.let(viewModel::uploadImage)
    }
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let(viewModel::uploadImage)
    }
    val onTakePhoto = {
        val file = File(context.cacheDir, "mde_camera_${System.currentTimeMillis()}.jpg")
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        cameraUri = uri
        takePicture.launch(uri)
    }

    Column(Modifier.fillMaxSize().padding(12.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text("Zurück") }
            Text("Artikel-Info", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            TextButton(onClick = viewModel::openViewConfig) { Text("Ansicht") }
            TextButton(onClick = viewModel::clear) { Text("Neu") }
        }

        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                BarcodeScanField(
                    value = state.scanInput,
                    onValueChange = viewModel::onScanInputChange,
                    onBarcodeScanned = viewModel::lookup,
                    focusRequester = focus,
                    label = "EAN / SKU / Name"
                )
            }
            Spacer(Modifier.width(8.dp))
            Button(onClick = { viewModel.lookup(state.scanInput) }, enabled = !state.loading) { Text("Suchen") }
        }

        if (state.loading) CircularProgressIndicator(Modifier.padding(8.dp).size(24.dp), strokeWidth = 2.dp)
        state.errorMessage?.let {
            Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.fillMaxWidth().clickable(onClick = viewModel::dismissMessages).padding(vertical = 4.dp))
        }
        state.infoMessage?.let {
            Text(it, color = MaterialTheme.colorScheme.primary, modifier = Modifier.fillMaxWidth().clickable(onClick = viewModel::dismissMessages).padding(vertical = 4.dp))
        }

        LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (state.matches.isNotEmpty()) {
                item { Text("Mehrere Treffer — bitte wählen", fontWeight = FontWeight.Bold) }
                items(state.matches) { m ->
                    Card(Modifier.fillMaxWidth().clickable { viewModel.selectMatch(m) }) {
                        Column(Modifier.padding(12.dp)) {
                            Text("${m.sku ?: ""} · ${m.name ?: ""}", fontWeight = FontWeight.Bold)
                            Text("EAN ${m.ean ?: "–"} · Bestand ${m.stock ?: 0} · ${m.sellingPrice?.let { "%.2f €".format(it) } ?: ""}")
                        }
                    }
                }
            }
            state.article?.let { article ->
                items(state.visibleSections) { key ->
                    Card(Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(12.dp)) {
                            Text(ArticleInfoSections.LABELS[key] ?: key, fontWeight = FontWeight.Bold)
                            ArticleSection(key, article, state, viewModel, onTakePhoto, { pickImage.launch("image/*") })
                        }
                    }
                }
            }
        }
    }

    if (state.eanEditTarget != null) EanEditDialog(state, viewModel)

    state.pendingDeleteEanId?.let { id ->
        AlertDialog(
            onDismissRequest = { viewModel.askDeleteEan(null) },
            title = { Text("EAN entfernen?") },
            text = { Text(state.article?.safeEans?.firstOrNull { it.id == id }?.ean ?: id) },
            confirmButton = { Button(onClick = { viewModel.deleteAdditionalEan(id) }) { Text("Entfernen") } },
            dismissButton = { TextButton(onClick = { viewModel.askDeleteEan(null) }) { Text("Abbrechen") } }
        )
    }
    state.pendingDeletePackagingId?.let { id ->
        AlertDialog(
            onDismissRequest = { viewModel.askDeletePackagingUnit(null) },
            title = { Text("Gebinde löschen?") },
            text = { Text(state.article?.safePackagingUnits?.firstOrNull { it.id == id }?.name ?: id) },
            confirmButton = { Button(onClick = { viewModel.deletePackagingUnit(id) }) { Text("Löschen") } },
            dismissButton = { TextButton(onClick = { viewModel.askDeletePackagingUnit(null) }) { Text("Abbrechen") } }
        )
    }

    if (state.showViewConfig) {
        AlertDialog(
            onDismissRequest = viewModel::closeViewConfig,
            title = { Text("Ansicht") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    ArticleInfoSections.DEFAULT_ORDER.forEach { key ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Checkbox(
                                checked = key in state.visibleSections,
                                onCheckedChange = { viewModel.toggleSection(key) },
                                enabled = key != ArticleInfoSections.REQUIRED
                            )
                            Text(ArticleInfoSections.LABELS[key] ?: key)
                        }
                    }
                }
            },
            confirmButton = {
                Button(onClick = viewModel::saveViewConfig, enabled = !state.viewConfigSaving) { Text("Speichern") }
            },
            dismissButton = { TextButton(onClick = viewModel::closeViewConfig) { Text("Schließen") } }
        )
    }
}

@Composable
private fun ArticleSection(
    key: String,
    article: MdeArticleInfo,
    state: ArticleInfoUiState,
    viewModel: ArticleInfoViewModel,
    onTakePhoto: () -> Unit,
    onPickPhoto: () -> Unit,
) {
    val canEditPackaging = article.permissions?.canEditPackagingEan == true
    when (key) {
        ArticleInfoSections.IMAGES -> {
            article.safeImages.forEach { img ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    AsyncImage(model = img.displayUrl, contentDescription = "Artikelfoto", modifier = Modifier.size(64.dp))
                    Text(if (img.isPrimary == true) "Hauptbild" else "", Modifier.weight(1f).padding(start = 8.dp))
                    if (article.canEditImages && img.id != null) {
                        if (img.isPrimary != true) TextButton(onClick = { viewModel.setImagePrimary(img.id) }, enabled = !state.imageBusy) { Text("Hauptbild") }
                        TextButton(onClick = { viewModel.deleteImage(img.id) }, enabled = !state.imageBusy) { Text("Löschen") }
                    }
                }
            }
            if (article.safeImages.isEmpty()) Text("Keine Fotos")
            if (article.canEditImages) {
                Row {
                    OutlinedButton(onClick = onTakePhoto, enabled = !state.imageBusy) { Text("Foto aufnehmen") }
                    Spacer(Modifier.width(8.dp))
                    OutlinedButton(onClick = onPickPhoto, enabled = !state.imageBusy) { Text("Aus Galerie") }
                    if (state.imageBusy) CircularProgressIndicator(Modifier.padding(start = 8.dp).size(20.dp), strokeWidth = 2.dp)
                }
            }
        }
        ArticleInfoSections.IDENTITY -> {
            val id = article.identity
            Text("${id?.sku ?: ""} · ${id?.name ?: ""}")
            Text("EAN: ${id?.ean ?: "–"}")
            id?.manufacturerSku?.let { Text("Herst.-Nr.: $it") }
            Text("Status: ${id?.status ?: "–"} · Zustand: ${id?.condition?.name ?: id?.condition?.code ?: "–"}")
            article.scannedBarcode?.let { Text("Gescannt: $it") }
            article.scannedPackagingBarcode?.let { Text("Gebinde-Barcode: $it") }
            if (article.canEditEan) TextButton(onClick = viewModel::startEditArticleEan) { Text("Standard-EAN ändern") }
        }
        ArticleInfoSections.EANS -> {
            article.additionalEans.forEach { e ->
                Text("${e.ean}${e.label?.let { " · $it" } ?: ""} (${e.source ?: ""}${e.syncStatus?.let { ", $it" } ?: ""})")
                e.syncError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                if (article.canEditEan) Row {
                    TextButton(onClick = { viewModel.startEditAdditionalEan(e) }) { Text("Ändern") }
                    TextButton(onClick = { viewModel.setPrimaryEan(e.id) }, enabled = !state.eanSaving) { Text("Als Standard") }
                    TextButton(onClick = { viewModel.askDeleteEan(e.id) }, enabled = !state.eanSaving) { Text("Entfernen") }
                }
            }
            if (article.canEditEan) TextButton(onClick = viewModel::startAddAdditionalEan) { Text("EAN hinzufügen") }
        }
        ArticleInfoSections.STOCK -> {
            val s = article.stock
            Text("Bestand ${s?.total ?: 0} · verfügbar ${s?.available ?: 0} · bestellt ${s?.orderedStock ?: 0} · reserviert ${s?.reservedStock ?: 0}")
            s?.safeByWarehouse?.forEach { Text("${it.name ?: it.code ?: ""}: ${it.quantity ?: 0}") }
        }
        ArticleInfoSections.LOCATIONS -> article.safeLocations.forEach {
            Text("${it.code ?: ""} ${it.name ?: ""} (${it.warehouseName ?: ""}): ${it.quantity ?: 0}")
        }
        ArticleInfoSections.EXPIRY -> article.safeExpiry.forEach {
            Text("MHD ${it.expiryDate ?: "–"} · Charge ${it.batchNumber ?: "–"} · ${it.locationCode ?: ""}: ${it.quantity ?: 0}")
        }
        ArticleInfoSections.PRICES -> article.prices?.let { p ->
            Text("VK ${p.sellingPrice ?: "–"} € · MwSt ${p.vatRate ?: "–"} %")
            if (p.specialPriceActive == true) Text("Sonderpreis ${p.specialPrice} € (${p.specialPriceFrom ?: ""} – ${p.specialPriceTo ?: ""})")
        }
        ArticleInfoSections.CUSTOMER_GROUP_PRICES -> article.safeCustomerGroupPrices.forEach {
            Text("${it.name ?: it.customerGroupKey ?: ""}: ${it.priceGross ?: it.priceNet ?: "–"} €")
        }
        ArticleInfoSections.TIER_PRICES -> article.safeTierPrices.forEach {
            Text("ab ${it.minQuantity ?: 0} Stk ${it.customerGroupName ?: ""}: ${it.priceGross ?: it.priceNet ?: "–"} €")
        }
        ArticleInfoSections.PACKAGING_UNITS -> {
            article.safePackagingUnits.forEach { u ->
                Text("${u.name ?: ""} · ${u.quantityPerUnit ?: "–"} Stk · EAN ${u.ean ?: "–"}")
                if (canEditPackaging) Row {
                    TextButton(onClick = { viewModel.startEditPackagingEan(u) }) { Text("Ändern") }
                    TextButton(onClick = { viewModel.askDeletePackagingUnit(u.id) }, enabled = !state.eanSaving) { Text("Löschen") }
                }
            }
            if (canEditPackaging) TextButton(onClick = viewModel::startAddPackagingUnit) { Text("Gebinde hinzufügen") }
        }
        ArticleInfoSections.LAST_SALE -> article.lastSale?.let {
            Text("${it.date ?: ""} · ${it.quantity ?: 0} Stk · ${it.orderNumber ?: ""} ${it.channel ?: ""}")
        }
        ArticleInfoSections.LAST_RECEIPT -> article.lastReceipt?.let {
            Text("${it.date ?: ""} · ${it.quantity ?: 0} Stk · ${it.reference ?: ""} ${it.referenceType ?: ""}")
        }
    }
}

@Composable
private fun EanEditDialog(state: ArticleInfoUiState, viewModel: ArticleInfoViewModel) {
    val target = state.eanEditTarget
    val packaging = target is EanEditTarget.Packaging || target == EanEditTarget.NewPackaging
    AlertDialog(
        onDismissRequest = viewModel::cancelEanEdit,
        title = {
            Text(
                when (target) {
                    EanEditTarget.Article -> "Standard-EAN"
                    EanEditTarget.NewAdditional -> "EAN hinzufügen"
                    is EanEditTarget.Additional -> "EAN ändern"
                    EanEditTarget.NewPackaging -> "Gebinde hinzufügen"
                    else -> "Gebinde ändern"
                }
            )
        },
        text = {
            Column {
                BISTextField(value = state.eanEditValue, onValueChange = viewModel::onEanEditValueChange, label = "EAN", isMono = true)
                if (target != EanEditTarget.Article) {
                    BISTextField(value = state.eanLabelValue, onValueChange = viewModel::onEanLabelChange, label = if (packaging) "Name" else "Bezeichnung")
                }
                if (packaging) {
                    BISTextField(value = state.packagingQuantityValue, onValueChange = viewModel::onPackagingQuantityChange, label = "Menge pro Gebinde")
                    Row(Modifier.padding(top = 4.dp)) {
                        state.packagingPresets.forEach { p ->
                            FilterChip(
                                selected = state.eanLabelValue == p.name,
                                onClick = { viewModel.onPackagingPresetSelected(p) },
                                label = { Text(p.name) },
                                modifier = Modifier.padding(end = 4.dp)
                            )
                        }
                    }
                }
                state.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                state.eanConflictMessage?.let {
                    Spacer(Modifier.height(8.dp))
                    Text(it, color = MaterialTheme.colorScheme.error)
                    TextButton(onClick = { viewModel.saveEan(allowDuplicate = true) }, enabled = !state.eanSaving) { Text("Trotzdem speichern") }
                }
            }
        },
        confirmButton = {
            Button(onClick = { viewModel.saveEan() }, enabled = !state.eanSaving) {
                if (state.eanSaving) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp) else Text("Speichern")
            }
        },
        dismissButton = { TextButton(onClick = viewModel::cancelEanEdit) { Text("Abbrechen") } }
    )
}
