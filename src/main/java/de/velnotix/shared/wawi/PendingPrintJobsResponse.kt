/*
 * Lists pending print jobs; without arguments it reports success with zero jobs.
 */
package de.velnotix.shared.wawi

data class PendingPrintJobsResponse(
    val success: Boolean = true,
    val jobs: List<PrintJobDto> = emptyList(),
    val count: Int = 0
)
