/*
 * Holds a required label, and tokenType defaults to "client" when no value is passed.
 */
package de.velnotix.shared.wawi

data class BISPrintCreateTokenRequest(
    val label: String,
    val tokenType: String = "client"
)
