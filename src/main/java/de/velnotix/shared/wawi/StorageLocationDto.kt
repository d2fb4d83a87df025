/*
 * Holds one storage location; only id and code are required, and isActive defaults to true.
 */
package de.velnotix.shared.wawi

data class StorageLocationDto(val id: String, val code: String, val name: String? = null, val zone: String? = null, val warehouseId: String? = null, val warehouseName: String? = null, val isActive: Boolean = true)
