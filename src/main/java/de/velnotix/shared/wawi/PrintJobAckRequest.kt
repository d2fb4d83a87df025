/*
 * Sends a print job's status, with an optional error message that defaults to null.
 */
package de.velnotix.shared.wawi

data class PrintJobAckRequest(
    val status: String,
    val errorMessage: String? = null,
)
