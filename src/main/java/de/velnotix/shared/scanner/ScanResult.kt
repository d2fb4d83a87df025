/*
 * Models one scan's outcome as success, error or cancellation, so callers can match every case
 * exhaustively.
 */
package de.velnotix.shared.scanner

/**
 * Sealed class for scan results
 */
sealed class ScanResult {
    /**
     * timestamp defaults to wall-clock milliseconds when the result is built.
     */
    data class Success(
        val barcode: String,
        val format: BarcodeFormat,
        val timestamp: Long = System.currentTimeMillis()
    ) : ScanResult()

    data class Error(
        val message: String,
        val exception: Throwable? = null
    ) : ScanResult()

    object Cancelled : ScanResult()
}
