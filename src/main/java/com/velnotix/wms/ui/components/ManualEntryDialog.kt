/*
 * Lets the user build a code on an on-screen keypad and hands it to onConfirm, but only when it is
 * not blank. The draft and the keypad mode live in remembered state inside ManualEntryDialog.
 * Numpad and LetterPad both edit that same text through append, backspace and clear callbacks, and
 * appends stop at maxLength. The 123/ABC toggle appears only when allowLetters is true, and
 * ModeChip draws each option as a filled or an outlined button.
 */
package com.velnotix.wms.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ManualEntryDialog(
    initial: String,
    accent: Color,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
    title: String = "Barcode manuell eingeben",
    confirmLabel: String = "Suchen",
    maxLength: Int = 32,
    allowLetters: Boolean = false,
) {
    // The draft is seeded from initial only once: remember has no key, so a later change to
    // initial does not reset it while the dialog stays composed.
    var value by remember { mutableStateOf(initial) }
    // Starts false, so the digit pad shows first, and it can only become true through the toggle
    // row shown when allowLetters is set.
    var letterMode by remember { mutableStateOf(false) }

    // Confirm is both disabled and guarded in its click while the value is blank; the cancel
    // button and onDismissRequest both route to onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Shows a dash while nothing has been entered; the monospace font gives every
                // character the same width.
                Text(
                    text = if (value.isEmpty()) "—" else value,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = FontFamily.Monospace,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(8.dp))
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                )
                if (allowLetters) {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Both chips take equal weight, so they split the row evenly; switching
                        // modes keeps the text, so one code may mix digits and letters.
                        ModeChip("123", !letterMode, accent, Modifier.weight(1f)) { letterMode = false }
                        ModeChip("ABC", letterMode, accent, Modifier.weight(1f)) { letterMode = true }
                    }
                }
                if (letterMode) {
                    // Appends only while the length is below maxLength, so with the default of 32
                    // a 33rd key press is ignored; the lambda reads the state-backed value, so it
                    // always sees the current text.
                    val append = remember(maxLength) { { k: String -> if (value.length < maxLength) value += k } }
                    // dropLast(1) on an empty string returns an empty string, so backspace with no
                    // text leaves it empty.
                    val back = { value = value.dropLast(1) }
                    val clear = { value = "" }
                    LetterPad(append, back, clear)
                } else {
                    // Appending an Int adds its decimal text, so pressing 7 on "12" gives "127".
                    val append = remember(maxLength) { { d: Int -> if (value.length < maxLength) value += d } }
                    val back = { value = value.dropLast(1) }
                    val clear = { value = "" }
                    Numpad(append, back, clear)
                }
            }
        },
        confirmButton = {
            Button(
                onClick = { if (value.isNotBlank()) onConfirm(value) },
                enabled = value.isNotBlank(),
                colors = ButtonDefaults.buttonColors(containerColor = accent, contentColor = Color.White),
            ) { Text(confirmLabel) }
        },
        dismissButton = {
            OutlinedButton(onClick = onDismiss) { Text("Abbrechen") }
        },
    )
}

/**
 * The selected option is a filled accent button and the other is outlined; both forward the click
 * unchanged.
 */
@Composable
private fun ModeChip(label: String, selected: Boolean, accent: Color, modifier: Modifier = Modifier, onClick: () -> Unit) {
    if (selected) {
        Button(
            onClick = onClick,
            modifier = modifier,
            colors = ButtonDefaults.buttonColors(containerColor = accent, contentColor = Color.White),
        ) { Text(label, fontWeight = FontWeight.SemiBold) }
    } else {
        OutlinedButton(onClick = onClick, modifier = modifier) { Text(label) }
    }
}
