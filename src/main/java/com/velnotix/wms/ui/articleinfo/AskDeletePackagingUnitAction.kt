package com.velnotix.wms.ui.articleinfo

/**
 * A null unit id is passed through unchanged to askDeletePackagingUnit.
 */
private class AskDeletePackagingUnitAction(
private val viewModel: ArticleInfoViewModel,
) : (String?) -> Unit {
override fun invoke(unitId: String?) = viewModel.askDeletePackagingUnit(unitId)
}
