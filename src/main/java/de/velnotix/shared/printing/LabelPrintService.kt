package de.velnotix.shared.printing

/**
 * Top-level facade: takes a [LabelDocument] and prints it.
 */
interface LabelPrintService {
    /**
     * Callers get errors from encoding and sending through the Result, not exceptions.
     */
    suspend fun print(document: LabelDocument): Result<Unit>
}
