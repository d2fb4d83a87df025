package com.velnotix.wms.data

import android.os.SystemClock
import android.view.KeyEvent
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Stream-of-scans abstraction that merges two input sources:
 *
 *  1. **Keyboard-wedge scanners** — they inject rapid key events followed by an Enter suffix.
 *     [onKeyEvent] collects those keys and emits the buffer on Enter. Keys that turn out to be
 *     typed by hand go on to the focused field through [releaseHeldKeys].
 *  2. **SDK-based scanners** — they hand the decoded string directly to the collector via
 *     [submitExternalScan], which drops the same code repeated within 700 ms.
 *
 * Both paths funnel through [scans].
 */
@Singleton
class ScannerKeyEventCollector @Inject constructor() {
    /**
     * Beyond 16 pending scans for a slow collector, tryEmit returns false and the scan is lost.
     * With no collector, scans are dropped.
     */
    private val _scans = MutableSharedFlow<String>(extraBufferCapacity = 16)

    /** Decoded barcodes from any source. */
    val scans: SharedFlow<String> = _scans.asSharedFlow()

    private val buffer = StringBuilder()
    // Copies of the consumed printable key-downs since the last scan or release.
    private val heldKeys = mutableListOf<KeyEvent>()
    private var lastEmitted: String? = null
    private var lastEmittedAt: Long = 0L
    private var lastKeyTime: Long = 0L

    /**
     * Feeds a key event into the wedge buffer. Returns true for each buffered printable key and
     * for the Enter that finalized a barcode (which the caller should treat as consumed). The
     * buffered keys of a burst that ends without a scan are held for [releaseHeldKeys].
     */
    fun onKeyEvent(event: KeyEvent): Boolean {
        // Only key-down is counted, so each key is appended once. Other actions are never
        // consumed.
        if (event.action != KeyEvent.ACTION_DOWN) return false
        val now = SystemClock.uptimeMillis()
        val timeSinceLast = now - lastKeyTime
        when (event.keyCode) {
            KeyEvent.KEYCODE_ENTER,
            KeyEvent.KEYCODE_NUMPAD_ENTER -> {
                // Only treat Enter as scan-terminator if we had at least 3 rapid chars
                if (buffer.length >= 3 && timeSinceLast < INTER_KEY_TIMEOUT_MS) {
                    val code = buffer.toString()
                    buffer.clear()
                    heldKeys.clear()
                    lastKeyTime = 0L
                    _scans.tryEmit(code)
                    return true
                } else {
                    buffer.clear()
                }
            }
            else -> {
                // Convert key event to char — works for alphanumeric barcodes
                val ch = event.unicodeChar
                // Only printable ASCII 32..126 is kept. Modifier keys yield 0 and do not refresh
                // lastKeyTime.
                if (ch != 0 && ch >= 32 && ch < 127) {
                    // A gap over 500 ms starts a new barcode; the keys before it were typing. The
                    // first key after a reset always lands here.
                    if (timeSinceLast > INTER_KEY_TIMEOUT_MS) buffer.clear()
                    buffer.append(ch.toChar())
                    // The event is copied, as the system may recycle it after dispatch.
                    heldKeys.add(KeyEvent(event))
                    lastKeyTime = now
                    // Held back: the characters of a burst become a scan and never reach the
                    // focused field (else a field's own submit delivers the scan a second time).
                    return true
                }
            }
        }
        return false
    }

    /**
     * Ends the current burst as typing: returns the held key-downs, oldest first, for the caller
     * to hand on to the focused field. Called once keys pause for [INTER_KEY_TIMEOUT_MS] and
     * before any other key that is not consumed.
     */
    fun releaseHeldKeys(): List<KeyEvent> {
        buffer.clear()
        return heldKeys.toList().also { heldKeys.clear() }
    }

    /**
     * Inject a decoded barcode from an SDK scanner. The same code repeated within 700 ms is
     * dropped as a duplicate.
     */
    fun submitExternalScan(barcode: String) {
        val clean = barcode.trim()
        if (clean.isEmpty()) return
        val now = SystemClock.uptimeMillis()
        // Only the external path records lastEmitted, so wedge scans never count as duplicates.
        if (clean == lastEmitted && now - lastEmittedAt < DUPLICATE_SCAN_WINDOW_MS) return
        lastEmitted = clean
        lastEmittedAt = now
        _scans.tryEmit(clean)
    }

    companion object {
        // Maximum gap between two keys of one scanned barcode.
        const val INTER_KEY_TIMEOUT_MS = 500L

        // Same external code within this window counts as a duplicate.
        private const val DUPLICATE_SCAN_WINDOW_MS = 700L
    }
}
