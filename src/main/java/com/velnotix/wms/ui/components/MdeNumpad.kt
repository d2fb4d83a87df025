/*
 * Composable input panels: a digit keypad, a letter pad, and three expiry pickers for day, month
 * and year. Each panel splits a flat list of labels into rows of equal-weight cells and sends each
 * tap to a callback from the caller. None of them keeps state, so the caller owns the value being
 * entered and decides which panel to show. The month and year grids call onBack from their bottom
 * button so the caller can switch panels. Numpad and LetterPad draw their keys through NumKey,
 * while the expiry panels draw their own cards.
 */
package com.velnotix.wms.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Backspace
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The twelve labels are chunked into four rows of three. "C" and the backspace label go to onClear
 * and onBackspace, and every other label is parsed with toInt for onDigit, so any new non-digit
 * label needs its own branch or toInt throws NumberFormatException. compact shrinks the spacing
 * from 8 to 4 dp and is passed down to every key.
 */
@Composable
fun Numpad(onDigit: (Int) -> Unit, onBackspace: () -> Unit, onClear: () -> Unit, compact: Boolean = false) {
    val keys = listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "C", "0", "⌫")
    val spacing = if (compact) 4.dp else 8.dp
    Column(verticalArrangement = Arrangement.spacedBy(spacing), modifier = Modifier.fillMaxWidth()) {
        keys.chunked(3).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(spacing), modifier = Modifier.fillMaxWidth()) {
                row.forEach { k ->
                    Box(modifier = Modifier.weight(1f)) {
                        NumKey(label = k, onClick = {
                            when (k) {
                                "⌫" -> onBackspace()
                                "C" -> onClear()
                                else -> onDigit(k.toInt())
                            }
                        }, compact = compact)
                    }
                }
            }
        }
    }
}

/**
 * 영문 + 하이픈 패널.
 *  - 행: A-F / G-L / M-R / S-X / Y,Z,-,/,CLR,⌫  (6열 그리드)
 */
@Composable
fun LetterPad(onLetter: (String) -> Unit, onBackspace: () -> Unit, onClear: () -> Unit) {
    // The 26 letters plus the four extra labels make 30 entries, which chunked(6) splits into
    // exactly five full rows. The padding step below therefore adds nothing with this list and
    // only takes effect if the count stops being a multiple of six.
    val alpha = ('A'..'Z').map { it.toString() } + listOf("-", "/", "CLR", "⌫")
    Column(verticalArrangement = Arrangement.spacedBy(4.dp), modifier = Modifier.fillMaxWidth()) {
        alpha.chunked(6).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), modifier = Modifier.fillMaxWidth()) {
                row.forEach { k ->
                    Box(modifier = Modifier.weight(1f)) {
                        // aspect 1.1 overrides the compact ratio of 2.3 in NumKey, so letter keys
                        // come out nearly square. Clear is labelled "CLR" here, and the letters,
                        // "-" and "/" all reach onLetter as strings.
                        NumKey(label = k, compact = true, aspect = 1.1f, onClick = {
                            when (k) {
                                "⌫" -> onBackspace()
                                "CLR" -> onClear()
                                else -> onLetter(k)
                            }
                        })
                    }
                }
                // 빈칸 보정
                repeat(6 - row.size) { Box(modifier = Modifier.weight(1f)) }
            }
        }
    }
}

/**
 * The key height comes from aspectRatio applied to the full cell width. An explicit aspect wins;
 * otherwise the ratio is 2.3 when compact and 1.8 when not. For example, a key 90 dp wide is 90 /
 * 1.8 = 50 dp tall.
 */
@Composable
fun NumKey(label: String, onClick: () -> Unit, compact: Boolean = false, aspect: Float? = null) {
    Card(modifier = Modifier.fillMaxWidth().aspectRatio(aspect ?: if (compact) 2.3f else 1.8f).clickable(onClick = onClick), shape = RoundedCornerShape(12.dp), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
        Box(contentAlignment = Alignment.Center, modifier = Modifier.fillMaxSize()) {
            // Only the backspace label is drawn as an icon, 18 dp when compact and 24 dp
            // otherwise; every other label is drawn as text.
            if (label == "⌫") Icon(Icons.Default.Backspace, null, modifier = Modifier.size(if (compact) 18.dp else 24.dp))
            else Text(label, fontSize = if (compact) 18.sp else 22.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/** EXPIRY 일(Day) 패널용 큰 숫자패드 */
@Composable
fun ExpiryDayNumpad(accent: Color, onDigit: (Int) -> Unit, onBackspace: () -> Unit, onClear: () -> Unit) {
    // The rows are written out rather than chunked. The layout matches Numpad, but every key gets
    // a fixed 52 dp height instead of an aspect ratio.
    val keys = listOf(
        listOf("1", "2", "3"),
        listOf("4", "5", "6"),
        listOf("7", "8", "9"),
        listOf("C", "0", "⌫"),
    )
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        keys.forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.fillMaxWidth()) {
                row.forEach { k ->
                    Card(
                        modifier = Modifier.weight(1f).height(52.dp).clickable {
                            // The dispatch is the same as in Numpad: "C" and backspace must be
                            // matched before the else branch, because toInt only accepts digit
                            // labels.
                            when (k) {
                                "C" -> onClear()
                                "⌫" -> onBackspace()
                                else -> onDigit(k.toInt())
                            }
                        },
                        shape = RoundedCornerShape(10.dp),
                        colors = CardDefaults.cardColors(
                            containerColor = when (k) {
                                "⌫" -> accent.copy(alpha = 0.15f)
                                "C" -> MaterialTheme.colorScheme.surfaceVariant
                                else -> MaterialTheme.colorScheme.surface
                            }
                        ),
                    ) {
                        Box(contentAlignment = Alignment.Center, modifier = Modifier.fillMaxSize()) {
                            // The backspace icon is tinted with accent, to match its 15% accent
                            // background set above.
                            if (k == "⌫") Icon(Icons.Default.Backspace, null, tint = accent)
                            else Text(k, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
            }
        }
    }
}

/** EXPIRY 월(Month) 그리드 — 월 번호 + 이름, 3열. */
@Composable
fun ExpiryMonthGrid(monthNames: List<String>, accent: Color, onSelect: (Int) -> Unit, onBack: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        monthNames.chunked(3).forEachIndexed { rowIdx, rowMonths ->
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.fillMaxWidth()) {
                rowMonths.forEachIndexed { colIdx, nm ->
                    val monthIdx = rowIdx * 3 + colIdx + 1
                    Card(
                        modifier = Modifier.weight(1f).height(44.dp).clickable { onSelect(monthIdx) },
                        shape = RoundedCornerShape(10.dp),
                        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                    ) {
                        Box(contentAlignment = Alignment.Center, modifier = Modifier.fillMaxSize()) {
                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                                Text("$monthIdx", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                                Spacer(Modifier.size(4.dp))
                                Text(nm, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                            }
                        }
                    }
                }
            }
        }
        // Only calls onBack; the caller is responsible for returning to the day panel.
        TextButton(onClick = onBack, modifier = Modifier.fillMaxWidth()) { Text("← 일 선택으로") }
    }
}

/** EXPIRY 연(Year) 그리드 — 4열. */
@Composable
fun ExpiryYearGrid(years: List<Int>, currentYear: Int, selectedYear: Int, accent: Color, onSelect: (Int) -> Unit, onBack: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        years.chunked(4).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.fillMaxWidth()) {
                row.forEach { y ->
                    val isCur = y == currentYear
                    val isSel = y == selectedYear
                    Card(
                        modifier = Modifier.weight(1f).height(44.dp).clickable { onSelect(y) },
                        shape = RoundedCornerShape(10.dp),
                        colors = CardDefaults.cardColors(
                            containerColor = when {
                                // The selected check comes first, so a year that is both selected
                                // and current gets the solid accent and white text. The current
                                // year alone gets a 25% accent tint.
                                isSel -> accent
                                isCur -> accent.copy(alpha = 0.25f)
                                else -> MaterialTheme.colorScheme.surface
                            }
                        ),
                    ) {
                        Box(contentAlignment = Alignment.Center, modifier = Modifier.fillMaxSize()) {
                            // takeLast(2) keeps only the final two characters of the number, so a
                            // value of 1207 shows as "07". Years that end in the same two digits
                            // therefore look identical.
                            Text(
                                "${y.toString().takeLast(2)}",
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Bold,
                                color = if (isSel) Color.White else MaterialTheme.colorScheme.onSurface,
                            )
                        }
                    }
                }
                // 빈칸 보정 (Row 가 꽉 차지 않을 때 — 4개 미만)
                repeat(4 - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
        // Only calls onBack; the caller is responsible for switching back to the month panel.
        TextButton(onClick = onBack, modifier = Modifier.fillMaxWidth()) { Text("← 월 선택으로") }
    }
}
