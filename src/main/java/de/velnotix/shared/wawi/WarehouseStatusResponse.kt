package de.velnotix.shared.wawi

/** Storage location and warehouse status; all fields optional. */
data class WarehouseStatusResponse(
    val useStorageLocations: Boolean? = null,
    val storageLocationCount: Int? = null,
    val hasWarehouses: Boolean? = null,
    val warehouseCount: Int? = null,
)
