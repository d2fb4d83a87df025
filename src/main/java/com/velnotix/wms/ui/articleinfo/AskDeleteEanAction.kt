package com.velnotix.wms.ui.articleinfo

/**
 * A null ean is passed through unchanged to askDeleteEan.
 */
private class AskDeleteEanAction(
private val viewModel: ArticleInfoViewModel,
) : (String?) -> Unit {
override fun invoke(ean: String?) = viewModel.askDeleteEan(ean)
}
