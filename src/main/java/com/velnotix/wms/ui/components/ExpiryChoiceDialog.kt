/*
 * Shows a dialog in which the user picks one expiry lot for an article. Each entry of `lots`
 * becomes a tappable button that hands that lot to `onPick`. The cancel button and any outside
 * dismissal both go to `onDismiss`. The title, the hint text and a recommendation badge change
 * depending on whether exactly one lot is offered. Expiry dates pass through `formatIsoDate`
 * before display.
 */
package com.velnotix.wms.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.velnotix.shared.wawi.MdeExpiryLotDto

/**
 * Auswahl-Dialog fuer MHD-Bestaetigung.
 *
 * Der Lagerist gleicht den Aufdruck auf der Ware mit den angebotenen
 * MHDs ab und tippt das passende an.
 *
 * @param articleName Anzeigename des Artikels.
 * @param lots Verfuegbare Chargen.
 * @param onPick Callback mit dem gewaehlten Lot.
 * @param onDismiss Abbruch.
 * @param onManualEntry Optional: oeffnet einen manuellen MHD-Eingabe-Pfad.
 * @param dismissLabel Beschriftung des Abbrechen-Buttons.
 */
@Composable
fun ExpiryChoiceDialog(
    articleName: String,
    lots: List<MdeExpiryLotDto>,
    onPick: (MdeExpiryLotDto) -> Unit,
    onDismiss: () -> Unit,
    onManualEntry: (() -> Unit)? = null,
    dismissLabel: String = "Abbrechen",
) {
    // True only for exactly one lot. An empty list counts as not single, so it gets the multi-lot
    // title and shows no lot buttons.
    val singleLot = lots.size == 1
    // There is no confirm button because tapping a lot is the confirmation. The dialog stays on
    // screen until the caller stops composing it, including after `onPick`.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(dismissLabel) }
        },
        title = {
            Text(if (singleLot) "MHD bestätigen" else "Welche Charge?")
        },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    articleName,
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    if (singleLot)
                        "Bitte mit dem Aufdruck auf der Ware abgleichen und antippen."
                    else
                        "Vorgeschlagen ist die Charge, die nach Ihrer Bestandsstrategie als Nächstes rausgeht.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Capping the height at 320 dp makes long lot lists scroll inside the dialog, so
                // the optional manual-entry button below stays reachable.
                LazyColumn(
                    modifier = Modifier.heightIn(max = 320.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Each lot is passed to `onPick` as the same object taken from `lots`.
                    items(lots) { lot ->
                        OutlinedButton(
                            onClick = { onPick(lot) },
                            modifier = Modifier.fillMaxWidth(),
                            colors = ButtonDefaults.outlinedButtonColors(),
                        ) {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Column(
                                    verticalArrangement = Arrangement.spacedBy(2.dp),
                                    horizontalAlignment = Alignment.Start,
                                ) {
                                    // A null `expiryDate` is turned into an empty string before
                                    // formatting, so the formatter always gets a non-null value.
                                    Text(
                                        "MHD: ${formatIsoDate(lot.expiryDate.orEmpty())}",
                                        fontWeight = FontWeight.SemiBold,
                                    )
                                    // A lot with no quantity is shown with stock 1.
                                    Text(
                                        "Bestand: ${lot.quantity ?: 1}",
                                        style = MaterialTheme.typography.bodySmall,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                }
                                // The badge appears only when more than one lot is offered. It
                                // goes to the lot equal to the first list entry, so the caller's
                                // order decides which lot is recommended.
                                if (!singleLot && lot == lots.first()) {
                                    Text(
                                        "Empfohlen",
                                        style = MaterialTheme.typography.labelSmall,
                                        color = MaterialTheme.colorScheme.primary,
                                    )
                                }
                            }
                        }
                    }
                }
                // The manual-entry path exists only when a callback is supplied.
                if (onManualEntry != null) {
                    TextButton(
                        onClick = onManualEntry,
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Abweichendes MHD manuell eingeben") }
                }
            }
        },
    )
}

/**
 * Formatiert einen ISO-Datums-String (yyyy-MM-dd) nach dd.MM.yyyy.
 * Wirft nicht, falls das Format unbekannt ist -- gibt dann den Rohwert
 * zurueck.
 */
private fun formatIsoDate(iso: String): String {
    // Splitting on hyphens yields the year, month and day, which are rejoined in reverse order
    // with dots; for example, "a-b-c" becomes "c.b.a". Parts are not checked for digits. Any input
    // that does not split into exactly three parts is returned unchanged.
    val parts = iso.split("-")
    return if (parts.size == 3) {
        "${parts[2]}.${parts[1]}.${parts[0]}"
    } else iso
}
