/*
 * Renders a serial-number capture block: a count header, then a scan field and a manual-entry
 * button while the count is incomplete, then one removable row per collected value. Local state
 * covers only the scan text, the dialog flag and a focus requester. The collected list belongs to
 * the caller and changes only through onAdd and onRemove, so new rows appear when the caller
 * passes a new list. Both entry paths drop blank input and trim the rest before calling onAdd.
 */
package com.velnotix.wms.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Scan-first Seriennummern capture.
 *
 * Shows the collected/expected count and, until [expected] is reached, a scan
 * field plus a manual entry option. Blank input is ignored; any other input is
 * trimmed and passed to [onAdd]. The caller owns [collected] and decides what
 * to keep. After each scan the field is cleared for the next one.
 */
@Composable
fun SerialCaptureField(
    expected: Int,
    collected: List<String>,
    accent: Color,
    onAdd: (String) -> Unit,
    onRemove: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Remembered across recompositions; holds the scan field's current text until the next scanned
    // value resets it.
    var scanVal by remember { mutableStateOf("") }
    var manualOpen by remember { mutableStateOf(false) }
    // remember keeps one FocusRequester instance, so the scan field keeps the same requester
    // across recompositions.
    val scanRef = remember { FocusRequester() }
    // Needs a positive expected. With expected 0 the header never turns accent and input stays
    // visible. With expected 3, sizes 3 and 4 both count as complete.
    val complete = expected > 0 && collected.size >= expected

    Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(
            "Seriennummern (${collected.size}/$expected)",
            style = MaterialTheme.typography.titleSmall,
            color = if (complete) accent else MaterialTheme.colorScheme.onSurface,
            fontWeight = FontWeight.SemiBold,
        )
        // Reaching the count hides both inputs. The dialog is composed outside this branch, so one
        // that is already open stays open.
        if (!complete) {
            BarcodeScanField(
                value = scanVal,
                onValueChange = { scanVal = it },
                onBarcodeScanned = { raw ->
                    if (raw.isNotBlank()) onAdd(raw.trim())
                    // Always clear the field so the next scan starts empty.
                    scanVal = ""
                },
                focusRequester = scanRef,
                label = "Seriennummer",
            )
            TextButton(onClick = { manualOpen = true }) {
                Text("Manuell eingeben")
            }
        }
        // One row per entry, in list order. onRemove receives only the string, so with duplicates
        // the caller decides which match to drop.
        collected.forEach { sn ->
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = accent.copy(alpha = 0.10f),
                shape = RoundedCornerShape(8.dp),
            ) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight(1f) gives the text the leftover width so the close button keeps its
                    // size. Long serials are cut to one ellipsized line.
                    Text(
                        text = sn,
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.weight(1f),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    IconButton(onClick = { onRemove(sn) }) {
                        Icon(Icons.Default.Close, contentDescription = "Entfernen")
                    }
                }
            }
        }
    }

    // Composed outside the Column so it takes no place in the vertical list.
    if (manualOpen) {
        // The dialog submits through onAdd like the scan field does.
        ManualEntryDialog(
            "",
            accent,
            { manualOpen = false },
            { code ->
                manualOpen = false
                // The flag is cleared before this check, so a blank submission still closes the
                // dialog.
                if (code.isNotBlank()) onAdd(code.trim())
            },
            "Seriennummer",
            "\u00dcbernehmen",
            100,
            true,
        )
    }
}
