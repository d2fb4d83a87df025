/*
 * Pairs an integer factor with an optional label.
 */
package com.velnotix.wms.ui.packing

data class ScanUnit(val factor: Int, val label: String?)
