package de.velnotix.shared.printing

/**
 * Raw byte transport to a label printer. The interface only does
 * "send bytes" — no flow control, no status reads.
 */
interface LabelTransport {
    /**
     * Success means only that bytes were written, not that anything printed.
     */
    suspend fun send(bytes: ByteArray): Result<Unit>
}
