/*
 * Wraps a list of storage locations, which is empty when none are given.
 */
package de.velnotix.shared.wawi

data class StorageLocationListResponse(val storageLocations: List<StorageLocationDto> = emptyList())
