/*
 * A Compose input for a best-before date that takes the day, then the month, then the year,
 * holding the partial entry in remembered state. The header names the current step, and the
 * display row lets the user tap back to a part. Below it, the numpad, month grid or year grid is
 * shown for the current phase. Each handler updates the state and clamps the day through
 * ExpiryDateRules once a month is known. It then sends either a full ISO date or null to
 * onDateChange.
 */
package com.velnotix.wms.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velnotix.wms.data.ExpiryDateRules
import com.velnotix.wms.ui.adjustment.ExpiryPhase

import java.util.Calendar
import java.util.Locale

/**
 * Interaktiver MHD-Wizard: es wird immer nur das **zu ändernde** Datenelement bearbeitet
 * (Tag → Monat → Jahr) mit Tag-Tastatur, Monatskacheln und Jahresgitter; ein Antippen der
 * Datumsanzeige springt zwischen Tag/Monat/Jahr. Kaputte Eingaben (z. B. „31" im Februar)
 * werden sichtbar korrigiert, statt unbemerkt zu einem falschen MHD zu verschmelzen.
 * Liefert an [onDateChange] ein ISO-Datum, sobald Tag, Monat und Jahr gesetzt sind, sonst null.
 */
@Composable
fun ExpiryWizard(
    accent: Color,
    yearsPast: Int,
    yearsForward: Int,
    onDateChange: (String?) -> Unit,
    modifier: Modifier = Modifier,
    resetKey: Any? = null,
) {
    // All five values are remembered under resetKey, so a new key discards the entry and restarts
    // at the day step with empty fields.
    var phase by remember(resetKey) { mutableStateOf(ExpiryPhase.DAY) }
    var day by remember(resetKey) { mutableStateOf("") } // "", eine oder zwei Ziffern
    var month by remember(resetKey) { mutableIntStateOf(0) } // 0 = noch nicht gesetzt
    var year by remember(resetKey) { mutableIntStateOf(0) } // 0 = noch nicht gesetzt
    var notice by remember(resetKey) { mutableStateOf<String?>(null) }

    // The list runs from yearsPast years back to yearsForward years ahead; with 1 and 3 it holds
    // five years, the current one included.
    val thisYear = Calendar.getInstance().get(Calendar.YEAR)
    val years = (thisYear - yearsPast..thisYear + yearsForward).toList()
    val monthNames = listOf("Jan", "Feb", "Mär", "Apr", "Mai", "Jun", "Jul", "Aug", "Sep", "Okt", "Nov", "Dez")

    // Sends a date only when all three parts are set; day "7" with month 3 gives a string ending
    // in "-03-07", and %04d pads the year to four digits.
    fun emit() {
        onDateChange(
            if (day.isNotBlank() && month > 0 && year > 0) {
                String.format(Locale.ROOT, "%04d-%02d-%02d", year, month, day.toInt())
            } else null,
        )
    }
    // A first digit of 4 to 9 cannot begin a day of 31 or less, so it becomes "04" to "09" and
    // moves on; 0 to 3 waits for a second digit. "35" or "00" fall outside 1..31, so the day is
    // cleared with a notice and the phase stays DAY. In DAY phase the day therefore holds at most
    // one digit.
    fun onDayDigit(d: Int) {
        notice = null
        day = when {
            day.isEmpty() -> if (d >= 4) { phase = ExpiryPhase.MONTH; "0$d" } else "$d"
            else -> {
                val c = day + d
                val v = c.toIntOrNull() ?: 0
                if (v in 1..31) { phase = ExpiryPhase.MONTH; c.padStart(2, '0') }
                else { notice = "Ungültiger Tag"; "" }
            }
        }
        // Month and year can still be set after jumpTo(DAY), so a newly entered day is clamped to
        // that month and year, and correctionNotice gets both the typed and the clamped value.
        if (phase == ExpiryPhase.MONTH && month > 0 && year > 0) {
            val d = day.toInt()
            val corrected = ExpiryDateRules.clampDay(d, month, year)
            notice = ExpiryDateRules.correctionNotice(d, corrected, month, year)
            day = corrected.toString().padStart(2, '0')
        }
        // Reaching MONTH means the day is complete; a single pending digit reports null.
        if (phase == ExpiryPhase.MONTH) emit() else onDateChange(null)
    }
    fun onMonthSelect(m: Int) {
        if (m !in 1..12) return
        val d = day.toIntOrNull()
        // Without a year the day is checked against the month alone, and
        // onYearSelect checks it again once a year is chosen.
        val corrected = d?.let { if (year > 0) ExpiryDateRules.clampDay(it, m, year) else ExpiryDateRules.clampDay(it, m) }
        // correctionNotice gets a null year when none is chosen yet. With no day, nothing is
        // clamped and the notice is cleared.
        notice = if (d != null && corrected != null)
            ExpiryDateRules.correctionNotice(d, corrected, m, year.takeIf { it > 0 }) else null
        if (corrected != null) day = corrected.toString().padStart(2, '0')
        // Choosing a month always moves to YEAR, even if a year is already set; emit then reports
        // the full date at once.
        month = m
        phase = ExpiryPhase.YEAR
        emit()
    }
    // Needs both a day and a month and silently ignores the tap otherwise. The day is clamped
    // against the chosen year before the year is stored.
    fun onYearSelect(y: Int) {
        val d = day.toIntOrNull() ?: return
        if (month == 0) return
        val corrected = ExpiryDateRules.clampDay(d, month, y)
        notice = ExpiryDateRules.correctionNotice(d, corrected, month, y)
        day = corrected.toString().padStart(2, '0')
        year = y
        emit()
    }

    /**
     * Springt zu einem Element: der Tag wird dabei geleert, beim Monat wird der Monat
     * zurückgesetzt; das Jahr ist nur erreichbar, wenn Tag und Monat bereits stehen.
     */
    fun jumpTo(target: ExpiryPhase) {
        notice = null
        when (target) {
            // Month and year are kept here, so the next completed day is checked against them in
            // onDayDigit.
            ExpiryPhase.DAY -> { phase = ExpiryPhase.DAY; day = ""; onDateChange(null) }
            ExpiryPhase.MONTH -> if (day.isNotBlank()) {
                phase = ExpiryPhase.MONTH; month = 0; onDateChange(null)
            }
            // No emit here, because none of the values change.
            ExpiryPhase.YEAR -> if (day.isNotBlank() && month > 0) phase = ExpiryPhase.YEAR
        }
    }

    Column(modifier, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Titel + was gerade zu wählen ist
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Icon(Icons.Default.CalendarMonth, null, tint = accent)
            Column(Modifier.weight(1f)) {
                Text("MHD", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
                Text(
                    when (phase) {
                        ExpiryPhase.DAY -> "Tag eingeben"
                        ExpiryPhase.MONTH -> "Monat wählen"
                        ExpiryPhase.YEAR -> "Jahr wählen"
                    },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

        // Datumsanzeige – antippen springt zwischen den Elementen
        Box(
            Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(10.dp))
                .padding(vertical = 10.dp),
            contentAlignment = Alignment.Center,
        ) {
            Row {
                // "__" and "____" mark unset parts. Each part's tap goes through jumpTo, which
                // applies its own conditions.
                DatePart(text = day.ifEmpty { "__" }, highlighted = phase == ExpiryPhase.DAY, accent = accent) { jumpTo(ExpiryPhase.DAY) }
                DateDot()
                DatePart(text = if (month > 0) month.toString().padStart(2, '0') else "__", highlighted = phase == ExpiryPhase.MONTH, accent = accent) { jumpTo(ExpiryPhase.MONTH) }
                DateDot()
                DatePart(text = if (year > 0) year.toString() else "____", highlighted = phase == ExpiryPhase.YEAR, accent = accent) { jumpTo(ExpiryPhase.YEAR) }
            }
        }
        // Each handler either clears the notice or sets it from the date rules, so it only shows
        // the latest result.
        notice?.let {
            Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }

        // Genau das Element, das gerade geändert wird
        when (phase) {
            ExpiryPhase.DAY -> ExpiryDayNumpad(
                accent = accent,
                onDigit = ::onDayDigit,
                onBackspace = { day = day.dropLast(1); notice = null; onDateChange(null) },
                onClear = { day = ""; notice = null; onDateChange(null) },
            )
            // The last argument calls jumpTo(DAY), which clears the day but keeps month and year.
            ExpiryPhase.MONTH -> ExpiryMonthGrid(monthNames, accent, ::onMonthSelect) { jumpTo(ExpiryPhase.DAY) }
            // The current year and the chosen year are passed with the list. The last argument
            // calls jumpTo(MONTH), which resets the month.
            ExpiryPhase.YEAR -> ExpiryYearGrid(years, thisYear, year, accent, ::onYearSelect) { jumpTo(ExpiryPhase.MONTH) }
        }
    }
}

/**
 * Uses the same monospace font as DatePart so the separators line up with the digits.
 */
@Composable
private fun DateDot() {
    Text(".", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 22.sp,
        fontFamily = FontFamily.Monospace)
}

/**
 * Clipping before clickable keeps the touch feedback inside the rounded corners. Padding after
 * clickable puts the padding inside the tappable area.
 */
@Composable
private fun DatePart(text: String, highlighted: Boolean, accent: Color, onClick: () -> Unit) {
    Text(
        text,
        Modifier
            .clip(RoundedCornerShape(6.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 6.dp, vertical = 2.dp),
        color = if (highlighted) accent else MaterialTheme.colorScheme.onSurface,
        fontSize = 28.sp,
        fontWeight = if (highlighted) FontWeight.Bold else FontWeight.Normal,
        fontFamily = FontFamily.Monospace,
    )
}
