/*
 * Groups several count entries into a single request object.
 */
package de.velnotix.shared.wawi

data class StocktakeCountRequest(
    val counts: List<StocktakeCountEntry>,
)
