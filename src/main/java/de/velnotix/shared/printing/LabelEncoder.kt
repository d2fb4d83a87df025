package de.velnotix.shared.printing

import java.io.IOException

/**
 * Translates a [LabelDocument] into the byte stream a specific printer
 * understands.
 */
interface LabelEncoder {
    /**
     * Implementations may throw; TransportLabelPrinter turns the exception into a failed Result.
     */
    @Throws(IOException::class)
    fun encode(document: LabelDocument): ByteArray
}
