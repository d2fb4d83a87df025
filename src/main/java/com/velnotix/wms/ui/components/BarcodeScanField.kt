package com.velnotix.wms.ui.components

import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.SystemClock
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.TypedValue
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.viewinterop.AndroidView
import java.util.concurrent.atomic.AtomicReference

/**
 * Shortest trimmed input that is ever submitted; default for minLength.
 */
const val MIN_BARCODE_LEN = 4

// Minimum pause before appended text counts as a new block.
private const val NEW_BLOCK_GAP_MS = 80L

/**
 * Barcode/text-entry field used by scan-driven screens.
 *
 *  1. Shows a styled text field unless keyboard suppression is active;
 *     then it shows an EditText that never opens the soft keyboard.
 *  2. Treats ENTER as "submit": trims input, requires length ≥ [minLength]
 *     and calls [onBarcodeScanned].
 *  3. Without the soft keyboard, the field also submits after 300 ms
 *     without further changes and is cleared after each submit.
 *  4. ENTER is handled both through the IME action and through a
 *     hardware key listener.
 */
@Composable
fun BarcodeScanField(
    value: String,
    onValueChange: (String) -> Unit,
    onBarcodeScanned: (String) -> Unit,
    focusRequester: FocusRequester,
    minLength: Int = MIN_BARCODE_LEN,
    label: String = "EAN / SKU",
) {
    val suppress = LocalSuppressKeyboard.current
    // Lets listeners created once (the factory, the keyboard actions) always call the newest
    // callbacks.
    val latestOnScanned by rememberUpdatedState(onBarcodeScanned)
    val latestOnValueChange by rememberUpdatedState(onValueChange)

    // AtomicReference (not mutableStateOf) holds the last value seen at
    // composition, so updating it never triggers a recomposition.
    val lastSeen = remember { AtomicReference<String?>(null) }

    if (!suppress) {
        BISTextField(
            value = value,
            onValueChange = {
                val sanitized = it.replace("\n", "").replace("\r", "")
                latestOnValueChange(sanitized)
                if ((it.contains('\n') || it.contains('\r')) &&
                    sanitized.trim().length >= minLength
                ) {
                    // onValueChange has already received the text without line breaks; the line
                    // break in the raw input marks the scan as complete.
                    latestOnScanned(sanitized.trim())
                }
            },
            label = label,
            modifier = Modifier.fillMaxWidth().focusRequester(focusRequester),
            isMono = true,
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Text,
                imeAction = ImeAction.Done,
            ),
            keyboardActions = KeyboardActions(
                onDone = {
                    val code = value.trim()
                    if (code.length >= minLength) latestOnScanned(code)
                },
            ),
        )
    } else {
        // ─── Keyboardless input pipeline ────────────────────────────
        //
        // A plain EditText wrapped via AndroidView, so that
        // `showSoftInputOnFocus = false` can be set and the soft
        // keyboard never appears.
        //
        // The wrapped EditText is configured as:
        //   • `showSoftInputOnFocus = false`  → never requests IME
        //   • `isFocusable = true`            → still receives key
        //                                       events from hardware
        //                                       keyboards and scanners
        //   • `addTextChangedListener`        → captures the scan as
        //                                       it is typed, submits
        //                                       on newline or after
        //                                       a pause
        //   • `setOnKeyListener`              → catches hardware
        //                                       ENTER keys
        //
        // The label is shown as the hint of a styled box.
        val outlineColor = MaterialTheme.colorScheme.outline.toArgb()
        val primaryColor = MaterialTheme.colorScheme.primary.toArgb()
        val onSurfaceColor = MaterialTheme.colorScheme.onSurface.toArgb()
        val hintColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f).toArgb()
        val containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.3f).toArgb()

        // The factory runs once, so its listeners read the callbacks through the
        // rememberUpdatedState values, while minLength keeps its value from the first composition.
        AndroidView(
            modifier = Modifier.fillMaxWidth(),
            factory = { context ->
                val density = context.resources.displayMetrics.density

                var lastChangeAt = 0L
                var lastWatchedText = ""

                var replacing = false   // prevents reentrancy during setText

                val editText = EditText(context).apply {
                    showSoftInputOnFocus = false
                    isFocusable = true
                    isFocusableInTouchMode = true
                    inputType = InputType.TYPE_CLASS_TEXT
                    imeOptions = EditorInfo.IME_ACTION_DONE
                    hint = label
                    setSingleLine(true)
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                    setTextColor(onSurfaceColor)
                    setHintTextColor(hintColor)
                    typeface = Typeface.MONOSPACE

                    background = GradientDrawable().apply {
                        // 12 dp corner radius converted to pixels.
                        cornerRadius = 12f * density
                        setColor(containerColor)
                        setStroke((1f * density).toInt(), outlineColor)
                    }
                    // 16 dp horizontal and 14 dp vertical padding, in pixels.
                    val padH = (16f * density).toInt()
                    val padV = (14f * density).toInt()
                    setPadding(padH, padV, padH, padV)

                    val submitRunnable = Runnable {
                        val code = text.toString().trim()
                        if (code.length >= minLength) {
                            // Clearing re-enters the watcher with empty text, which cancels the
                            // pending runnable and resets lastWatchedText.
                            setText("")
                            latestOnScanned(code)
                        }
                    }

                    addTextChangedListener(object : TextWatcher {
                        override fun beforeTextChanged(
                            s: CharSequence?, start: Int, count: Int, after: Int
                        ) {}

                        override fun onTextChanged(
                            s: CharSequence?, start: Int, before: Int, count: Int
                        ) {}

                        override fun afterTextChanged(s: Editable?) {
                            // setText below re-enters this watcher synchronously; while replacing
                            // is set, that nested call is ignored and onValueChange is reported
                            // explicitly afterwards.
                            if (replacing) return
                            // A null Editable carries no text to process.
                            val raw = s?.toString() ?: return
                            // A tab counts as "field complete", like ENTER.
                            val hasEnter = raw.contains('\n') || raw.contains('\r') || raw.contains('\t')
                            // Strip newline/tab directly from the editable.
                            val cleaned = raw
                                .replace("\n", "")
                                .replace("\r", "")
                                .replace("\t", "")
                            // Only edit when something was stripped, because each edit triggers
                            // the watcher again.
                            if (raw != cleaned) {
                                // Editing the Editable re-runs afterTextChanged on the cleaned
                                // text before this call continues, and that nested run updates
                                // lastChangeAt and lastWatchedText.
                                s?.replace(0, s.length, cleaned)
                            }

                            val now = SystemClock.uptimeMillis()
                            // On the first change lastChangeAt is 0, so the gap equals the uptime
                            // and always exceeds NEW_BLOCK_GAP_MS.
                            val gap = now - lastChangeAt
                            lastChangeAt = now

                            // ── Appended scan detection ──────────────────
                            //
                            // When the new text extends the previous text and
                            // the appended part either repeats it or arrives as
                            // a new block after a pause, keep only the appended
                            // part in the field.
                            val prev = lastWatchedText
                            // Worked example with minLength 4: the field holds "12345678" and the
                            // scanner appends "12345678", so fresh equals prev and the field is
                            // reduced to "12345678". With "ABCD" in the field, "XY" arriving more
                            // than 80 ms later is a new block, and the field becomes "XY" with no
                            // submit scheduled, since 2 < 4.
                            if (prev.isNotEmpty() &&
                                cleaned.length > prev.length &&
                                cleaned.startsWith(prev)
                            ) {
                                val fresh = cleaned.substring(prev.length)
                                val isRepeat = fresh == prev && fresh.length >= 2
                                val isNewBlock = gap > NEW_BLOCK_GAP_MS &&
                                    fresh.length >= 2 &&
                                    prev.length >= minLength
                                if (isRepeat || isNewBlock) {
                                    lastWatchedText = fresh
                                    replacing = true
                                    this@apply.setText(fresh)
                                    this@apply.setSelection(fresh.length)
                                    replacing = false
                                    latestOnValueChange(fresh)
                                    // Restart the 300 ms timer for the reduced text.
                                    this@apply.removeCallbacks(submitRunnable)
                                    if (fresh.trim().length >= minLength) {
                                        this@apply.postDelayed(submitRunnable, 300)
                                    }
                                    return
                                }
                            }

                            // lastWatchedText holds the last text the watcher saw, not the last
                            // submitted code; clearing the field with setText("") re-enters here
                            // and resets it to "".
                            lastWatchedText = cleaned
                            latestOnValueChange(cleaned)

                            // ── Newline / TAB in text: submit immediately ───
                            if (hasEnter && cleaned.trim().length >= minLength) {
                                // Cancel any pending timed submit so the same code is not
                                // delivered twice.
                                this@apply.removeCallbacks(submitRunnable)
                                // Clear before the callback; the re-entered watcher reports ""
                                // through onValueChange and schedules nothing.
                                this@apply.setText("")
                                latestOnScanned(cleaned.trim())
                                return
                            }

                            // ── Otherwise submit after 300 ms without changes ───
                            this@apply.removeCallbacks(submitRunnable)
                            if (cleaned.trim().length >= minLength) {
                                this@apply.postDelayed(submitRunnable, 300)
                            }
                        }
                    })

                    // Submit on Enter — fired either as the IME "done"
                    // action or as a hardware ENTER key release.
                    val commitAction = {
                        val code = text.toString().trim()
                        if (code.length >= minLength) {
                            setText("")
                            latestOnScanned(code)
                        }
                        true
                    }
                    // Only the key release submits; ACTION_DOWN returns false so default handling
                    // still runs. commitAction returns true even for too-short input, so that
                    // ENTER is consumed.
                    setOnKeyListener { _, keyCode, event ->
                        if (event.action == KeyEvent.ACTION_UP && (
                                keyCode == KeyEvent.KEYCODE_ENTER ||
                                keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
                            )
                        ) commitAction() else false
                    }
                    // Same submit path for the IME "done" action.
                    setOnEditorActionListener { _, actionId, _ ->
                        if (actionId == EditorInfo.IME_ACTION_DONE) commitAction() else false
                    }

                    // Auto-focus so scanner input always lands here.
                    // showSoftInputOnFocus=false prevents the IME.
                    post { requestFocus() }
                }
                editText
            },
            update = { editText ->
                if (editText.hint?.toString() != label) editText.hint = label
                // Push external value changes into the EditText only when
                // the value changed since the last composition and differs
                // from what the field already shows.
                val external = value
                val previousLastSeen = lastSeen.getAndSet(external)
                if (external != previousLastSeen && editText.text.toString() != external) {
                    // This setText runs the watcher, which echoes the value through onValueChange
                    // and, at minLength characters or more, schedules a submit after 300 ms.
                    editText.setText(external)
                    // Caret at the end so further scanner input appends.
                    editText.setSelection(external.length)
                }
            },
        )
    }
}
