/*
 * Runs a multi-step packing workflow whose whole state comes from PackViewModel. The collected
 * state's step picks which private step composable draws the body, and most buttons forward
 * straight to a view-model method. The top-level composable keeps only short-lived UI state: the
 * manual-entry flag, the camera launcher and the photo slot waiting for a result. It passes a
 * takePhoto callback down to the packing and packaging steps. One back action maps each step to
 * the view-model call that leaves it. PackDialogs draws every dialog after the main column, each
 * showing while its state field is non-null.
 */
package com.velnotix.wms.ui.packing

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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.velnotix.wms.ui.components.BISTextField
import com.velnotix.wms.ui.components.BarcodeScanField
import com.velnotix.wms.ui.components.ExpiryChoiceDialog
import com.velnotix.wms.ui.components.ManualEntryDialog
import com.velnotix.wms.ui.components.Numpad
import com.velnotix.wms.ui.components.SerialCaptureField
import com.velnotix.wms.ui.components.WorkItemCard
import com.velnotix.wms.ui.components.WorkLotAllocation

@Composable
fun PackScreen(
    onBack: () -> Unit,
    viewModel: PackViewModel = hiltViewModel()
) {
    // Collection pauses while the lifecycle is below STARTED, and every recomposition reads the
    // latest snapshot, so the step composables always see one consistent state object.
    val s by viewModel.uiState.collectAsStateWithLifecycle()
    val accent = MaterialTheme.colorScheme.primary
    var manualOpen by remember { mutableStateOf(false) }
    // The pending slot is saveable so it can outlive activity recreation while the camera app is
    // in front; with plain remember the result callback would find no slot and drop the picture.
    var photoSlot by rememberSaveable { mutableStateOf<Int?>(null) }
    // TakePicturePreview returns a thumbnail Bitmap, or null when the user cancels the capture.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bmp ->
        val slot = photoSlot
        // A result is only used when both the bitmap and the remembered slot exist, so a cancelled
        // capture changes nothing.
        if (bmp != null && slot != null) viewModel.capturePackagePhoto(slot, bmp)
        // The slot is cleared on every result, so a later capture cannot be filed under a slot
        // from an earlier request.
        photoSlot = null
    }
    // The slot must be recorded before launching because the result callback only learns the slot
    // from photoSlot; the contract's input type is Void?, hence launch(null).
    val takePhoto: (Int) -> Unit = { slot -> photoSlot = slot; camera.launch(null) }

    // The queue loads once the screen opens.
    LaunchedEffect(Unit) { viewModel.loadPackableOrders() }

    // Moves one level out of the current step; only SELECT leaves the screen through onBack, and
    // every other step goes back through the view model, so in-progress order data is never
    // dropped just by navigating.
    val back: () -> Unit = {
        when (s.step) {
            PackStep.SELECT -> onBack()
            PackStep.PACKING -> viewModel.leaveOrderKeepingProgress()
            PackStep.PACKAGES -> viewModel.backToPacking()
            PackStep.PACKAGING -> viewModel.backToPackages()
            PackStep.SUBMITTING, PackStep.DONE -> viewModel.backToList()
        }
    }
    // The header button uses the same lambda, so the system back gesture and the on-screen button
    // always behave the same.
    BackHandler(onBack = back)

    // Everything is in one scrolling Column rather than a lazy list, so every order, item card and
    // package is composed at once.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = back) { Text("Zurück") }
            // The title gains the order number once the state carries one; in the queue it reads
            // only "Packen".
            Text(s.orderNumber?.let { "Packen $it" } ?: "Packen", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        }
        // One progress bar covers three independent flags: general busy work, booking and the
        // queue load.
        if (s.busy || s.booking || s.loadingOrders) LinearProgressIndicator(Modifier.fillMaxWidth())
        s.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        s.message?.let { Text(it, color = accent) }
        // A single OK button dismisses both the error and the info message through clearMessages.
        if (s.error != null || s.message != null) TextButton(onClick = viewModel::clearMessages) { Text("OK") }

        // The scanner is only offered in SELECT and PACKING. Both steps feed the same onScan call
        // and only the label differs, so the view model has to decide what a code means in each
        // step.
        if (s.step == PackStep.SELECT || s.step == PackStep.PACKING) {
            // Remembered inside the if: the field text and focus requester survive a switch
            // between SELECT and PACKING, but are recreated after any other step has been shown.
            var scan by remember { mutableStateOf("") }
            val focus = remember { FocusRequester() }
            // The field is emptied before the code is forwarded, so the next scan starts from a
            // blank value.
            BarcodeScanField(
                value = scan,
                onValueChange = { scan = it },
                onBarcodeScanned = { code -> scan = ""; viewModel.onScan(code) },
                focusRequester = focus,
                label = if (s.step == PackStep.SELECT) "Auftrag / Artikel scannen" else "Artikel / Lagerplatz scannen",
            )
            // Opens ManualEntryDialog, which is drawn after the column; typed codes take the same
            // onScan path as scanned ones.
            OutlinedButton(onClick = { manualOpen = true }, modifier = Modifier.fillMaxWidth()) { Text("Barcode eingeben") }
        }

        // Dispatches the body on the step; the header, progress bar, messages and dialogs stay
        // outside this when and show in every step.
        when (s.step) {
            PackStep.SELECT -> SelectStep(s, viewModel)
            PackStep.PACKING -> PackingStep(s, viewModel, takePhoto)
            PackStep.PACKAGES -> PackagesStep(s, viewModel)
            PackStep.PACKAGING -> PackagingStep(s, viewModel, takePhoto)
            // SUBMITTING has no step composable of its own; it only shows a status line and a way
            // back to the order list.
            PackStep.SUBMITTING -> {
                Text("Sendung wird abgeschlossen …", style = MaterialTheme.typography.titleMedium)
                Button(onClick = viewModel::backToList, modifier = Modifier.fillMaxWidth()) { Text("Zur Auftragsliste") }
            }
            PackStep.DONE -> DoneStep(s, viewModel)
        }
    }

    if (manualOpen) {
        // Starts empty and allows letters; confirming closes the dialog before forwarding, so a
        // slow onScan never leaves the dialog open.
        ManualEntryDialog(
            initial = "",
            accent = accent,
            onDismiss = { manualOpen = false },
            onConfirm = { code -> manualOpen = false; viewModel.onScan(code) },
            confirmLabel = "Übernehmen",
            allowLetters = true,
        )
    }
    // Dialogs are independent of the step body; any dialog whose state field is set appears,
    // whichever step is active.
    PackDialogs(s, viewModel)
}

/**
 * Order queue: a search row, a collapsible filter panel, a count of interrupted orders and a
 * clickable order list. Every keystroke goes to setSearchQuery, and the search button calls
 * submitSearch separately.
 */
@Composable
private fun SelectStep(s: PackUiState, viewModel: PackViewModel) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        BISTextField(value = s.searchQuery, onValueChange = viewModel::setSearchQuery, label = "Suche", modifier = Modifier.weight(1f))
        TextButton(onClick = viewModel::submitSearch) { Text("Suchen") }
        TextButton(onClick = viewModel::clearSearch) { Text("Leeren") }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The summary shows the active queue mode's label, plus a marker whenever
        // filter.isNarrowed is true.
        Text("${s.filter.mode.label}${if (s.filter.isNarrowed) " (gefiltert)" else ""}", modifier = Modifier.weight(1f))
        // One button toggles the panel by choosing the method reference from filterSheetOpen at
        // composition time.
        TextButton(onClick = if (s.filterSheetOpen) viewModel::closeFilterSheet else viewModel::openFilterSheet) { Text("Filter") }
    }
    if (s.filterSheetOpen) {
        // Modes come from PackQueueMode.entries, so any new enum constant gets a choice without
        // changes here.
        PackQueueMode.entries.forEach { mode ->
            Choice(mode.label, s.filter.mode == mode) { viewModel.setQueueMode(mode) }
        }
        Text("Versandart", fontWeight = FontWeight.SemiBold)
        s.shippingMethods.forEach { m ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The checked state is membership in filter.shippingMethodIds; the new Boolean is
                // ignored and toggleShippingMethod flips the id.
                Checkbox(checked = m.id in s.filter.shippingMethodIds, onCheckedChange = { viewModel.toggleShippingMethod(m.id) })
                // Falls back to the id when a method has no name.
                Text(m.name ?: m.id)
            }
        }
        Text("Versandtyp", fontWeight = FontWeight.SemiBold)
        // Null stands for no restriction; "parcel" and "freight" are the same strings ShipMode
        // uses as its apiValue.
        listOf(null to "Alle", "parcel" to "Paket", "freight" to "Spedition").forEach { (type, label) ->
            Choice(label, s.filter.carrierType == type) { viewModel.setCarrierTypeFilter(type) }
        }
        // The channel list is prefixed with null, shown as "Alle", so the selection compares
        // directly against filter.channel, including the unfiltered case.
        Text("Kanal", fontWeight = FontWeight.SemiBold)
        (listOf<String?>(null) + s.channels).forEach { ch ->
            Choice(ch ?: "Alle", s.filter.channel == ch) { viewModel.setChannelFilter(ch) }
        }
        Row {
            TextButton(onClick = viewModel::resetFilter) { Text("Zurücksetzen") }
            TextButton(onClick = viewModel::closeFilterSheet) { Text("Schließen") }
        }
    }
    // Only shown while at least one interrupted order exists.
    if (s.interruptedCount > 0) Text("${s.interruptedCount} unterbrochene Aufträge", color = MaterialTheme.colorScheme.error)
    // The empty hint waits until loading ends, so it does not flash while the queue is still
    // loading.
    if (!s.loadingOrders && s.orders.isEmpty()) Text("Keine Aufträge zum Packen")
    // Each row opens its order with takeover = false; taking over a locked order goes through
    // takeoverOrder in the lock dialog instead.
    s.orders.forEach { o ->
        Column(Modifier.fillMaxWidth().clickable { viewModel.openOrder(o.orderId, takeover = false) }.padding(vertical = 4.dp)) {
            Text(o.orderNumber ?: o.orderId, fontWeight = FontWeight.SemiBold)
            // listOfNotNull drops missing address parts; with all three null the line is empty.
            Text(listOfNotNull(o.customerName, o.customerCity, o.customerCountry).joinToString(", "), style = MaterialTheme.typography.bodySmall)
            // A detail line joined with middle dots. The draft package note appears only for a
            // count above zero; for example 2 gives "2 Packstück(e) begonnen".
            Text(
                listOfNotNull(
                    o.channel, o.shippingMethodName, "${o.itemCount} Pos. / ${o.unitCount} Stk.",
                    o.pickContainer?.let { "Kiste $it" },
                    o.draftPackageCount.takeIf { it > 0 }?.let { "$it Packstück(e) begonnen" },
                    o.matchedItem?.let { "Treffer: ${it.name ?: it.sku}" },
                ).joinToString(" · "),
                style = MaterialTheme.typography.bodySmall,
            )
            HorizontalDivider()
        }
    }
}

/**
 * Packing one order: recipient and mode header, progress counters, the optional location check,
 * quantity controls for the current item, one card per item, photos, package weight and the
 * actions that close the package or leave the order.
 */
@Composable
private fun PackingStep(s: PackUiState, viewModel: PackViewModel, takePhoto: (Int) -> Unit) {
    val accent = MaterialTheme.colorScheme.primary
    // Postal code and city are combined only when a postal code exists, and a missing city leaves
    // just the code; with no postal code the city is not shown.
    s.recipient?.let { r -> Text(listOfNotNull(r.name, r.company, r.postalCode?.let { "$it ${r.city.orEmpty()}" }).joinToString(", ")) }
    // Any mode other than FREIGHT is labelled as a parcel; crates are appended as "count × name"
    // when present.
    Text(
        listOfNotNull(
            s.orderShipMethodName, if (s.shipMode == ShipMode.FREIGHT) "Spedition" else "Paket",
            s.crates?.let { "${it.count} × ${it.name}" },
        ).joinToString(" · "),
        style = MaterialTheme.typography.bodySmall,
    )
    // Counters come straight from state; for example 7 / 10 Stück · offen 3 means three units
    // still missing.
    Text("${s.scannedCount} / ${s.totalCount} Stück · offen ${s.missingCount} · im Packstück ${s.currentPackageUnits} · Packstücke ${s.packageCount}")

    // While the location check is active, the text asks for a location scan or names the active
    // location code.
    if (s.locationCheckActive) {
        Text(
            if (s.locationScanPending) "Bitte Lagerplatz scannen" else "Lagerplatz ${s.activeLocationCode}",
            fontWeight = FontWeight.SemiBold,
        )
        Row {
            // Clears the active location, so the next location scan can set a new one.
            TextButton(onClick = viewModel::clearActiveLocation) { Text("Platz wechseln") }
            TextButton(onClick = viewModel::allowAnyLocationForCurrent) { Text("Von anderem Platz sammeln") }
            TextButton(onClick = viewModel::askLocationEmpty) { Text("Platz leer") }
        }
    }
    // Quantity controls appear only while a current item exists; quantityInput is the same value
    // the check-in dialog edits with its numpad.
    s.currentItem?.let { cur ->
        Text("Aktuell: ${cur.dto.name ?: cur.dto.sku} (${cur.dto.sku ?: ""})", fontWeight = FontWeight.SemiBold)
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = viewModel::decQuantity) { Text("−") }
            Text("${s.quantityInput}", fontWeight = FontWeight.Bold)
            TextButton(onClick = viewModel::incQuantity) { Text("+") }
            TextButton(onClick = viewModel::skipCurrentPosition) { Text("Überspringen") }
        }
    }

    // Item actions pass the item's position in s.items as index, so each callback refers to the
    // same list the view model exposes.
    s.items.forEachIndexed { index, item ->
        val dto = item.dto
        // The shown stop is the first pick-plan entry with a positive quantity. Plan [(A,0),(B,3)]
        // shows B with 3; with no such entry the card uses dto.storageLocation and no quantity.
        val stop = dto.pickPlan.firstOrNull { it.quantity > 0 }
        WorkItemCard(
            articleName = dto.name,
            sku = dto.sku,
            ean = dto.ean,
            imageUrl = dto.imageUrl,
            done = item.done,
            highlightShortfall = item.hasShortfall,
            stopCode = stop?.locationCode ?: dto.storageLocation,
            stopQuantity = stop?.quantity,
            lotAllocations = item.lotAllocations.map { WorkLotAllocation(it.quantity, it.lot.batchNumber, it.lot.expiryDate) },
            serialNumbers = item.serials,
            shortfallQuantity = item.bookedShortfall,
            shortfallReason = dto.shortfallReasonLabel,
            pickContainers = listOfNotNull(dto.pickContainer),
            pickedFromLocation = dto.pickedFromLocation,
            extraContent = {
                Text("${item.totalQty} / ${item.required} gepackt${if (item.packedQty > 0) " (${item.packedQty} in früheren Packstücken)" else ""}")
                if (item.unavailable) Text(item.doneReason, style = MaterialTheme.typography.bodySmall)
                Row {
                    // Books the rest of an item in one tap; offered only when manual quantities
                    // are allowed and some quantity remains.
                    if (s.allowManualQuantity && item.remaining > 0) TextButton(onClick = { viewModel.addRemaining(index) }) { Text("Rest") }
                    // Marks an item as not deliverable or reverses that; offered only when partial
                    // shipment is allowed, with the label reflecting item.unavailable.
                    if (s.allowPartialShipment) TextButton(onClick = { viewModel.toggleUnavailable(index) }) {
                        Text(if (item.unavailable) "Doch lieferbar" else "Nicht lieferbar")
                    }
                }
                if (dto.trackSerial && item.currentQty > 0) {
                    // Serials are captured only for serial-tracked items with a quantity in the
                    // current package, and the expected count is that quantity.
                    SerialCaptureField(
                        expected = item.currentQty,
                        collected = item.serials,
                        accent = accent,
                        onAdd = { viewModel.addSerial(index, it) },
                        onRemove = { viewModel.removeSerial(index, it) },
                    )
                }
            },
            trailing = {
                if (s.allowManualQuantity) {
                    // Manual − and + per item appear only when allowManualQuantity is set.
                    TextButton(onClick = { viewModel.manualRemove(index) }) { Text("−") }
                    TextButton(onClick = { viewModel.manualAdd(index) }) { Text("+") }
                }
            },
        )
    }

    // Photo slots for the current package are shown only when photos are enabled.
    if (s.photoEnabled) PhotoSlots(s, viewModel, takePhoto)

    // The expected weight hint appears only above zero. String.format uses the default locale, so
    // 1.5 may show as "1,50" on a German device.
    BISTextField(
        value = s.currentWeightInput,
        onValueChange = viewModel::setCurrentWeight,
        label = "Gewicht Packstück (kg)" + if (s.currentPackageExpectedKg > 0) " · ca. ${"%.2f".format(s.currentPackageExpectedKg)}" else "",
        modifier = Modifier.fillMaxWidth(),
    )
    // Closes the current package; like the next button it is disabled while busy.
    Button(onClick = { viewModel.finishCurrentPackage(null) }, enabled = !s.busy, modifier = Modifier.fillMaxWidth()) { Text("Packstück abschließen") }
    // Here the step to shipping is gated only by busy, while the same call in PackagesStep also
    // needs readyForShipping.
    Button(onClick = viewModel::proceedToPackaging, enabled = !s.busy, modifier = Modifier.fillMaxWidth()) { Text("Weiter zum Versand") }
    OutlinedButton(onClick = viewModel::showPackagesOverview, modifier = Modifier.fillMaxWidth()) { Text("Packstücke (${s.packageCount})") }
    OutlinedButton(onClick = viewModel::leaveOrderKeepingProgress, modifier = Modifier.fillMaxWidth()) { Text("Zwischenstand sichern und verlassen") }
    // standDownOrder receives backToList as its continuation; the screen returns to the list only
    // through that callback.
    OutlinedButton(onClick = { viewModel.standDownOrder { viewModel.backToList() } }, modifier = Modifier.fillMaxWidth()) { Text("Auftrag zurückstellen") }
}

/**
 * Lists configured and extra photo slots for the current package, with status, retry, remove and
 * capture actions; capture goes through the takePhoto callback owned by PackScreen.
 */
@Composable
private fun PhotoSlots(s: PackUiState, viewModel: PackViewModel, takePhoto: (Int) -> Unit) {
    Text("Paketfotos", fontWeight = FontWeight.SemiBold)
    // Configured slots are titled by their title, or "Foto n" when none, with "(Pflicht)" added
    // when required; slot 2 with no title and required gives "Foto 2 (Pflicht)". Extra photos
    // follow.
    val slots = s.photoSlotsEffective.map { it.slot to "${it.title ?: "Foto ${it.slot}"}${if (it.required) " (Pflicht)" else ""}" } +
        s.extraPhotos.map { it.slot to (it.title ?: "Zusatzfoto ${it.slot}") }
    slots.forEach { (slot, title) ->
        val photo = s.packagePhotos.firstOrNull { it.slot == slot }
        // A local photo takes precedence; a slot shows as stored only when there is no local photo
        // and the slot is in storedPhotoSlots.
        val stored = photo == null && slot in s.storedPhotoSlots
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(title)
                Text(
                    when {
                        stored -> "gespeichert"
                        photo == null -> "fehlt"
                        photo.uploading -> "wird übertragen …"
                        photo.uploadError != null -> "Fehler: ${photo.uploadError}"
                        else -> "übertragen"
                    },
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Retry is offered only after an upload error on a local photo.
            if (photo?.uploadError != null) TextButton(onClick = { viewModel.retryPackagePhotoUpload(slot) }) { Text("Erneut") }
            // Remove only applies to a local photo, not to a slot that is only stored.
            if (photo != null) TextButton(onClick = { viewModel.clearPackagePhoto(slot) }) { Text("Entfernen") }
            // Capturing is always offered and replaces the slot's photo through
            // capturePackagePhoto once the camera returns.
            TextButton(onClick = { takePhoto(slot) }) { Text("Foto") }
        }
    }
    // A new extra photo uses nextExtraPhotoSlot as its slot number.
    if (s.canAddExtraPhoto) TextButton(onClick = { takePhoto(s.nextExtraPhotoSlot) }) { Text("Zusatzfoto") }
}

/**
 * Package overview: lists the finished packages with label printing and a two-tap merge, lists
 * items still open, and offers shipping, a next package or a return to packing.
 */
@Composable
private fun PackagesStep(s: PackUiState, viewModel: PackViewModel) {
    // Merge source chosen by the first tap; it is local, so leaving the step resets it.
    var mergeFrom by remember { mutableStateOf<Int?>(null) }
    // verpackteEinheiten is the state's packed-unit total for the whole order.
    Text("Packstücke: ${s.packageCount} · ${s.verpackteEinheiten} Stück verpackt", fontWeight = FontWeight.SemiBold)
    s.packages.forEach { p ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Packstück ${p.index}", fontWeight = FontWeight.SemiBold)
                Text(
                    listOfNotNull(p.weightKg?.let { "$it kg" }, "${p.itemCount} Pos. / ${p.unitCount} Stk.",
                        p.photos.size.takeIf { it > 0 }?.let { "$it Foto(s)" }).joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            TextButton(onClick = { viewModel.printPackageLabel(p.index) }) { Text("Etikett") }
            // Copied into a local val so the when can smart-cast it and the lambda keeps the value
            // from this composition.
            val from = mergeFrom
            // Two-tap merge: with no source, a tap picks one; tapping the source again cancels;
            // tapping another package merges. Packstück 1 then 3 calls mergePackage(1, 3).
            when {
                from == null -> TextButton(onClick = { mergeFrom = p.index }) { Text("Zusammenführen") }
                from == p.index -> TextButton(onClick = { mergeFrom = null }) { Text("Abbrechen") }
                else -> TextButton(onClick = { mergeFrom = null; viewModel.mergePackage(from, p.index) }) { Text("Hierher") }
            }
        }
        HorizontalDivider()
    }
    // Items not yet done are listed with their remaining units.
    val open = s.items.filter { !it.done }
    if (open.isNotEmpty()) {
        Text("Noch offen", fontWeight = FontWeight.SemiBold)
        open.forEach { Text("${it.dto.name ?: it.dto.sku}: ${it.remaining} Stk.") }
    }
    if (s.nichtsZuVersenden) Text("Nichts zu versenden", color = MaterialTheme.colorScheme.error)
    // Enabled only when readyForShipping is true.
    Button(onClick = viewModel::proceedToPackaging, enabled = s.readyForShipping, modifier = Modifier.fillMaxWidth()) { Text("Weiter zum Versand") }
    OutlinedButton(onClick = viewModel::startNextPackage, modifier = Modifier.fillMaxWidth()) { Text("Nächstes Packstück") }
    OutlinedButton(onClick = viewModel::backToPacking, modifier = Modifier.fillMaxWidth()) { Text("Zurück zum Packen") }
}

/**
 * Shipping setup: ship method, carrier, parcel or freight, packaging kind and option, total
 * weight, photos for a single package, and confirming non-collectable positions before completing.
 */
@Composable
private fun PackagingStep(s: PackUiState, viewModel: PackViewModel, takePhoto: (Int) -> Unit) {
    Text("Versandart", fontWeight = FontWeight.SemiBold)
    // The name falls back to the method id; the selection compares ids.
    s.shipMethods.forEach { m -> Choice(m.name ?: m.id, s.selectedShipMethodId == m.id) { viewModel.selectShipMethod(m.id) } }
    Text("Versanddienstleister", fontWeight = FontWeight.SemiBold)
    s.carriers.forEach { c -> Choice(c.name ?: c.carrier, s.selectedCarrier == c.carrier) { viewModel.selectCarrier(c.carrier) } }
    Row {
        Choice("Paket", s.shipMode == ShipMode.PARCEL) { viewModel.setShipMode(ShipMode.PARCEL) }
        Choice("Spedition", s.shipMode == ShipMode.FREIGHT) { viewModel.setShipMode(ShipMode.FREIGHT) }
    }
    Text("Verpackung", fontWeight = FontWeight.SemiBold)
    // Kinds are deduplicated in first-seen order, and a kind with no entry in packagingLabels
    // shows its raw key.
    s.packagingOptions.map { it.kind }.distinct().forEach { kind ->
        Choice(s.packagingLabels[kind] ?: kind, s.packagingKind == kind) { viewModel.selectPackagingKind(kind) }
    }
    // Only options of the selected kind are offered; with no kind selected this list is usually
    // empty.
    s.packagingOptions.filter { it.kind == s.packagingKind }.forEach { o ->
        Choice("${o.name}${o.code?.let { " ($it)" } ?: ""}", s.packagingId == o.id) { viewModel.selectPackagingOption(o.id) }
    }
    // The total weight can be edited only with at most one package; with several packages the
    // field is disabled.
    BISTextField(
        value = s.weightInput,
        onValueChange = viewModel::setWeight,
        label = "Gesamtgewicht (kg)" + if (s.expectedWeightKg > 0) " · erwartet ${"%.2f".format(s.expectedWeightKg)}" else "",
        modifier = Modifier.fillMaxWidth(),
        enabled = s.packages.size <= 1,
    )
    // Photos are taken here only for an order with exactly one package, together with a warning
    // while a required photo is missing.
    if (s.packages.size == 1 && s.photoEnabled) {
        PhotoSlots(s, viewModel, takePhoto)
        if (!s.singlePackagePhotoSatisfied) Text("Pflichtfoto fehlt", color = MaterialTheme.colorScheme.error)
    }
    if (s.nonCollectable.isNotEmpty()) {
        Text("Geht zusätzlich mit (bestätigen)", fontWeight = FontWeight.SemiBold)
        // Each group gets a checkbox that is checked only when it has positions and all of their
        // ids are confirmed; an empty group is never checked.
        s.nonCollectable.forEach { g ->
            val ids = g.positions.map { it.orderItemId }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = ids.isNotEmpty() && ids.all { it in s.confirmedNonCollectable }, onCheckedChange = { viewModel.toggleNonCollectableGroup(g) })
                Text("${g.name} (${g.positionCount} Pos.)", modifier = Modifier.weight(1f))
                // Expansion is tracked per articleId, showing the group's positions with their own
                // checkboxes.
                TextButton(onClick = { viewModel.toggleNonCollectableExpanded(g.articleId) }) { Text("Einzeln") }
            }
            if (g.articleId in s.expandedNonCollectable) g.positions.forEach { p ->
                Row(Modifier.padding(start = 24.dp), verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = p.orderItemId in s.confirmedNonCollectable, onCheckedChange = { viewModel.toggleNonCollectablePosition(p.orderItemId) })
                    Text("${p.quantity} × ${p.refersTo}")
                }
            }
        }
    }
    // Completes with false; the dialog's "Teillieferung senden" path uses
    // confirmPartialAndComplete instead.
    Button(onClick = { viewModel.complete(false) }, enabled = !s.busy, modifier = Modifier.fillMaxWidth()) { Text("Versand abschließen") }
    OutlinedButton(onClick = viewModel::backToPackages, modifier = Modifier.fillMaxWidth()) { Text("Zurück zu den Packstücken") }
}

/**
 * Shipment summary. The detail block needs a result; without one only the heading and the
 * next-order button appear.
 */
@Composable
private fun DoneStep(s: PackUiState, viewModel: PackViewModel) {
    val r = s.result
    Text("Versand abgeschlossen", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
    if (r != null) {
        // Missing shipment number, carrier or tracking number are left out of the joined line.
        Text(listOfNotNull(r.shipmentNumber?.let { "Sendung $it" }, r.carrier, r.trackingNumber).joinToString(" · "))
        // The weight is printed through plain toString, without rounding.
        Text("${r.packageCount} Packstück(e) · ${r.totalWeightKg} kg")
        r.packages.forEach { p ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A missing tracking number shows a dash, and a per-package error is appended in
                // parentheses.
                Text("Packstück ${p.index}: ${p.trackingNumber ?: "—"}${p.error?.let { " ($it)" } ?: ""}", modifier = Modifier.weight(1f))
                TextButton(onClick = { viewModel.reprintPackage(p.index) }) { Text("Nachdrucken") }
            }
        }
        OutlinedButton(onClick = viewModel::reprint, modifier = Modifier.fillMaxWidth()) { Text("Alle Etiketten drucken") }
    }
    Button(onClick = viewModel::backToList, modifier = Modifier.fillMaxWidth()) { Text("Nächster Auftrag") }
}

/**
 * Draws every dialog from its own state field. They are independent, so several can appear at
 * once. Index-based dialogs resolve the item with getOrNull, so an index outside s.items shows
 * nothing.
 */
@Composable
private fun PackDialogs(s: PackUiState, viewModel: PackViewModel) {
    // Offers taking over an order locked by another device, adding the minutes when known.
    s.lockPrompt?.let { lock ->
        AlertDialog(
            onDismissRequest = viewModel::dismissLockPrompt,
            title = { Text("Auftrag gesperrt") },
            text = { Text("Wird gerade auf ${lock.deviceName} gepackt${lock.minutes?.let { " (seit $it Min.)" } ?: ""}.") },
            confirmButton = { TextButton(onClick = viewModel::takeoverOrder) { Text("Übernehmen") } },
            dismissButton = { TextButton(onClick = viewModel::dismissLockPrompt) { Text("Abbrechen") } },
        )
    }
    // Check-in quantity dialog: the numpad edits quantityInput and confirmCheckIn books it.
    s.checkInIndex?.let { s.items.getOrNull(it) }?.let { item ->
        AlertDialog(
            onDismissRequest = viewModel::cancelCheckIn,
            title = { Text(item.dto.name ?: item.dto.sku ?: "Artikel") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // With a factor above 1 the multiplier is spelled out; quantity 3, factor 12
                    // and no unit label read "Menge: 3 × Gebinde (12 Stk.)".
                    Text("Menge: ${s.quantityInput}${if (s.checkInFactor > 1) " × ${s.checkInUnitLabel ?: "Gebinde"} (${s.checkInFactor} Stk.)" else ""}", fontWeight = FontWeight.Bold)
                    s.checkInNote?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                    // Digits are appended in decimal: 12 then 5 gives 125. Backspace divides by
                    // ten, so 125 becomes 12; clear sets 0.
                    Numpad(
                        onDigit = { d -> viewModel.setQuantity(s.quantityInput * 10 + d) },
                        onBackspace = { viewModel.setQuantity(s.quantityInput / 10) },
                        onClear = { viewModel.setQuantity(0) },
                        compact = true,
                    )
                }
            },
            confirmButton = { TextButton(onClick = viewModel::confirmCheckIn) { Text("Bestätigen") } },
            dismissButton = { TextButton(onClick = viewModel::cancelCheckIn) { Text("Abbrechen") } },
        )
    }
    // Lets the user pick a lot by expiry for the item; the name falls back to the SKU or an empty
    // string.
    s.expiryChoiceIndex?.let { s.items.getOrNull(it) }?.let { item ->
        ExpiryChoiceDialog(
            articleName = item.dto.name ?: item.dto.sku.orEmpty(),
            lots = s.expiryChoiceLots,
            onPick = viewModel::onExpiryChosen,
            onDismiss = viewModel::cancelExpiryChoice,
        )
    }
    // Asks whether to pack an item even though a shortfall was already booked for it.
    s.shortfallConfirmIndex?.let { s.items.getOrNull(it) }?.let { item ->
        AlertDialog(
            onDismissRequest = viewModel::dismissShortfallConfirm,
            title = { Text("Fehlmenge gebucht") },
            text = { Text("${item.dto.name ?: item.dto.sku}: ${item.bookedShortfall} Stk. als Fehlmenge gebucht. Trotzdem packen?") },
            confirmButton = { TextButton(onClick = viewModel::confirmShortfallOverride) { Text("Packen") } },
            dismissButton = { TextButton(onClick = viewModel::dismissShortfallConfirm) { Text("Abbrechen") } },
        )
    }
    // Shortfall reason choice; the confirm button calls chooseShortfallReason(null) to continue
    // without a reason.
    s.shortfallReasonIndex?.let { s.items.getOrNull(it) }?.let { item ->
        AlertDialog(
            onDismissRequest = viewModel::dismissShortfallReason,
            title = { Text("Grund: ${item.dto.name ?: item.dto.sku}") },
            text = {
                Column {
                    // The previously used reason shows as selected through lastShortfallReason.
                    s.shortfallReasons.forEach { r ->
                        Choice(r.label, s.lastShortfallReason == r.key) { viewModel.chooseShortfallReason(r.key) }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { viewModel.chooseShortfallReason(null) }) { Text("Ohne Grund") } },
            dismissButton = { TextButton(onClick = viewModel::dismissShortfallReason) { Text("Abbrechen") } },
        )
    }
    // Confirms booking out the prompted quantity at a location reported empty; the code falls back
    // to "dem Platz".
    s.emptyPromptIndex?.let { s.items.getOrNull(it) }?.let { item ->
        AlertDialog(
            onDismissRequest = viewModel::cancelLocationEmpty,
            title = { Text("Lagerplatz leer?") },
            text = { Text("${item.dto.name ?: item.dto.sku}: ${s.emptyPromptQuantity} Stk. auf ${s.emptyPromptCode ?: "dem Platz"} ausbuchen.") },
            confirmButton = { TextButton(onClick = viewModel::confirmLocationEmpty) { Text("Ausbuchen") } },
            dismissButton = { TextButton(onClick = viewModel::cancelLocationEmpty) { Text("Abbrechen") } },
        )
    }
    // Stock correction: the two buttons call confirmStockCorrection with true (the stock is there)
    // or false (it is missing).
    s.correctionIndex?.let { s.items.getOrNull(it) }?.let { item ->
        AlertDialog(
            onDismissRequest = viewModel::cancelStockCorrection,
            title = { Text("Bestand korrigieren") },
            text = {
                Text("${item.dto.name ?: item.dto.sku}: ${s.correctionDelta} Stk. fehlen auf ${s.correctionLocation ?: "dem Platz"} (bekannt: ${s.correctionKnown}).")
            },
            confirmButton = {
                Row {
                    // Both confirm actions sit in one Row, because AlertDialog has a single
                    // confirmButton slot.
                    TextButton(onClick = { viewModel.confirmStockCorrection(true) }) { Text("Ist da (+)") }
                    TextButton(onClick = { viewModel.confirmStockCorrection(false) }) { Text("Fehlt (−)") }
                }
            },
            dismissButton = { TextButton(onClick = viewModel::cancelStockCorrection) { Text("Abbrechen") } },
        )
    }
    // Lists every short position before a partial shipment is sent.
    s.partialAsk?.let { missing ->
        AlertDialog(
            onDismissRequest = viewModel::dismissPartialAsk,
            title = { Text("Teillieferung bestätigen") },
            text = {
                Column {
                    // Quantities go through toInt, which truncates, so 2.5 shows as 2; a blank
                    // name falls back to the SKU.
                    missing.forEach { m ->
                        Text("${m.name.ifBlank { m.sku }}: bestellt ${m.ordered.toInt()}, gepackt ${m.packed.toInt()}, fehlt ${m.missing.toInt()}")
                    }
                }
            },
            confirmButton = { TextButton(onClick = viewModel::confirmPartialAndComplete) { Text("Teillieferung senden") } },
            dismissButton = { TextButton(onClick = viewModel::dismissPartialAsk) { Text("Abbrechen") } },
        )
    }
}

/**
 * A radio-style option in which both the row and the radio button call the same onClick.
 */
@Composable
private fun Choice(label: String, selected: Boolean, onClick: () -> Unit) {
    Row(Modifier.clickable(onClick = onClick), verticalAlignment = Alignment.CenterVertically) {
        RadioButton(selected = selected, onClick = onClick)
        Text(label)
    }
}
