package com.velnotix.wms.ui.articleinfo

/**
 * A null ean is passed through unchanged to askDeletePackagingUnit.
 */
private class AskDeletePackagingUnitAction(
private val viewModel: ArticleInfoViewModel,
) : (String?) -> Unit {
override fun invoke(ean: String?) = viewModel.askDeletePackagingUnit(ean)
}
