package com.velnotix.wms.ui.articleinfo

/**
 * Packaging units are identified by ean string when deleted here.
 */
private class DeletePackagingUnitAction(
private val viewModel: ArticleInfoViewModel,
) : (String) -> Unit {
override fun invoke(ean: String) = viewModel.deletePackagingUnit(ean)
}
