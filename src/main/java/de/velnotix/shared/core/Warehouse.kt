/*
 * Immutable warehouse record; isDefault is false unless the caller passes true.
 */
package de.velnotix.shared.core

data class Warehouse(
    val id: String,
    val name: String,
    val code: String,
    val isDefault: Boolean = false,
)
