/*
 * Draws the card for one wave pick item. The header shows the SKU and name, plus either a done
 * check or the picked/required count. A location row follows, with an expiry date where the pick
 * plan has one. Cards marked active also list their order allocations and, until the item is done,
 * offer quantity and batch fields and a confirm button. The card only reads from the item and UI
 * state; every edit and the booking are passed to the view model.
 */
package com.velnotix.wms.ui.wave

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velnotix.wms.ui.components.BISTextField
import de.velnotix.shared.wawi.MdeWaveAllocationDto

/**
 * The values are fixed for one card; aktiv decides whether the allocation line and the input
 * controls are drawn.
 */
internal class WaveItemCardContent(
    private val item: WaveItemState,
    private val aktiv: Boolean,
    private val viewModel: WaveViewModel,
    private val uiState: WaveUiState,
) {
    @Composable
    fun ColumnScope.Anzeige() {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    // A null SKU is shown as a dash, so the bold line is never empty.
                    Text(item.dto.sku ?: "—", fontWeight = FontWeight.Bold)
                    Text(item.dto.name.orEmpty(), color = Color.Gray, fontSize = 13.sp,
                        maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
                // A finished item shows the green check instead of the count. Otherwise, with
                // quantityPicked 3 and quantityRequired 5, it shows "3/5".
                if (item.done) Icon(Icons.Default.CheckCircle, null, tint = Color(0xFF2E7D32))
                else Text("${item.dto.quantityPicked}/${item.dto.quantityRequired}",
                    fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }
            // erster Pickplan-Schritt
            val first = item.dto.pickPlan.firstOrNull()
            // The first pick-plan step wins. The item's own location is used when the plan is
            // empty or that step has a null locationCode.
            val loc = first?.locationCode ?: item.dto.locationCode
            // A null or blank location hides the whole row, so any expiry date is not shown
            // either.
            if (!loc.isNullOrBlank()) {
                Spacer(Modifier.height(6.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.Place, null, tint = Color(0xFF1565C0), modifier = Modifier.size(16.dp))
                    Spacer(Modifier.size(4.dp))
                    Text(loc, color = Color(0xFF1565C0), fontSize = 14.sp, fontWeight = FontWeight.Medium)
                    // The expiry date always comes from the first plan step, even when the
                    // location above came from the item.
                    item.dto.pickPlan.firstOrNull()?.expiryDate?.let {
                        Text("  MHD $it", color = Color.Gray, fontSize = 13.sp)
                    }
                }
            }
            if (aktiv && item.dto.allocations.isNotEmpty()) {
                Spacer(Modifier.height(6.dp))
                // For two orders the line reads like "A1: 1/2 · B7: 0/3".
                Text(item.dto.allocations.joinToString(" · ") { allocationLabel(it) },
                    color = Color.Gray, fontSize = 12.sp)
            }

            if (aktiv && !item.done) {
                Spacer(Modifier.height(10.dp))
                // The field shows item.quantityInput, and each keystroke goes through the view
                // model. The label shows item.open as the amount still to pick.
                BISTextField(item.quantityInput, { viewModel.onQuantityChange(it) },
                    label = "Menge (offen: ${item.open})", modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                // The batch field appears only for batch-tracked items.
                if (item.dto.trackBatch) {
                    Spacer(Modifier.height(6.dp))
                    BISTextField(item.batchInput, { viewModel.onBatchChange(it) },
                        label = "Charge", modifier = Modifier.fillMaxWidth())
                }
                Spacer(Modifier.height(10.dp))
                // The button is disabled while uiState.busy is set, so it cannot start a booking
                // then.
                Button(onClick = { viewModel.bookCurrent() },
                    modifier = Modifier.fillMaxWidth().height(52.dp), enabled = !uiState.busy) {
                    Text("Bestätigen", fontSize = 16.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

/**
 * An order with no number reads like "—: 2/4".
 */
private fun allocationLabel(a: MdeWaveAllocationDto): String =
    "${a.orderNumber ?: "—"}: ${a.quantityPicked}/${a.quantityRequired}"
