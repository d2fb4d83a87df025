package com.velnotix.wms.ui.returns

/**
 * Eine Retourenposition: Ausgangsdaten plus Mitarbeiter-Eingaben.
 */
data class ReturnLineEdit(
    val itemId: String,
    val sku: String?,
    val name: String?,
    val quantityExpected: Int,
    val quantityReceived: Int,
    val condition: ReturnCondition = ReturnCondition.GOOD,
    val conditionNotes: String = "",
)
