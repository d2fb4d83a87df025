package com.velnotix.wms.ui.components

/**
 * What the worker is working on right now: the article, its SKU, the target location and the
 * quantity of the current step, together with the remaining, required and done quantities.
 */
data class WorkFocus(
    val articleName: String?,
    val sku: String?,
    val targetLocation: String?,
    val stepQuantity: Int,
    val remainingQty: Int,
    val requiredQty: Int,
    val doneQty: Int,
    val expiryDate: String? = null,
    val batchNumber: String? = null,
    // Preview of the later steps of the same item.
    val remainingSteps: List<WorkStep> = emptyList(),
    // true = the currently focused location has become free after this step.
    val locationFreed: Boolean = false,
    // Short plain-language status line.
    val extraHint: String? = null,
)
