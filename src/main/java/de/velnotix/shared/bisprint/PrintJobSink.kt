package de.velnotix.shared.bisprint

/**
 * Target that prints a single job and reports the outcome as a result.
 */
interface PrintJobSink {
    suspend fun printJob(job: PrintJob): PrintJobResult
}
