/*
 * Orders package photos by ascending slot number; equal slots compare as equal.
 */
package com.velnotix.wms.ui.packing

internal class PackagePhotoSlotComparator : Comparator<PackagePhotoState> {
    override fun compare(a: PackagePhotoState, b: PackagePhotoState): Int = compareValues(a.slot, b.slot)
}
