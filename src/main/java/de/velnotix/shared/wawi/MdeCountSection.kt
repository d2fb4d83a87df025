/*
 * Holds one count, which defaults to zero when none is given.
 */
package de.velnotix.shared.wawi

data class MdeCountSection(
    val count: Int = 0
)
