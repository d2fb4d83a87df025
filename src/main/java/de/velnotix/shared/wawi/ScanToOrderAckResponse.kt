/*
 * Result of an acknowledgement: a required success flag plus an optional message.
 */
package de.velnotix.shared.wawi

data class ScanToOrderAckResponse(val success: Boolean, val message: String? = null)
