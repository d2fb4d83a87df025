package com.velnotix.wms.ui.articleinfo

/**
 * Packaging units are identified by their id when deleted here.
 */
private class DeletePackagingUnitAction(
private val viewModel: ArticleInfoViewModel,
) : (String) -> Unit {
override fun invoke(unitId: String) = viewModel.deletePackagingUnit(unitId)
}
