/*
 * Release request holding a single standDown flag, which is false unless set.
 */
package de.velnotix.shared.wawi

data class MdeReleaseRequest(
    val standDown: Boolean = false,
)
