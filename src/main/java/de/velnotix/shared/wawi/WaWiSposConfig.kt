/*
 * Holds an SPOS environment and appId, both nullable and defaulting to null.
 */
package de.velnotix.shared.wawi

data class WaWiSposConfig(
    val environment: String? = null,
    val appId: String? = null
)
