/*
 * Prints by encoding the document to bytes, then sending them; encoding exceptions become a failed
 * Result instead of propagating.
 */
package de.velnotix.shared.printing

/**
 * Composes a [LabelEncoder] and [LabelTransport] into a [LabelPrintService].
 */
class TransportLabelPrinter(
    private val encoder: LabelEncoder,
    private val transport: LabelTransport
) : LabelPrintService {
    override suspend fun print(document: LabelDocument): Result<Unit> {
        val bytes = try {
            encoder.encode(document)
        } catch (e: Exception) {
            return Result.failure(e)
        }
        // The transport's Result is returned as is, so send failures reach the caller unwrapped.
        return transport.send(bytes)
    }
}
