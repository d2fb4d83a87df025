/*
 * A no-argument callback that calls startEditArticleEan on the view model.
 */
package com.velnotix.wms.ui.articleinfo

private class StartEditArticleEanAction(
private val viewModel: ArticleInfoViewModel,
) : () -> Unit {
override fun invoke() = viewModel.startEditArticleEan()
}
