package com.velnotix.wms.ui.articleinfo

/**
 * A null EAN id is passed through unchanged to askDeleteEan.
 */
private class AskDeleteEanAction(
private val viewModel: ArticleInfoViewModel,
) : (String?) -> Unit {
override fun invoke(eanId: String?) = viewModel.askDeleteEan(eanId)
}
