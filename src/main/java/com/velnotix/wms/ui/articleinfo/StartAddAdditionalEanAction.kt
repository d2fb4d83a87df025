/*
 * A no-argument callback that calls startAddAdditionalEan on the view model.
 */
package com.velnotix.wms.ui.articleinfo

private class StartAddAdditionalEanAction(
private val viewModel: ArticleInfoViewModel,
) : () -> Unit {
override fun invoke() = viewModel.startAddAdditionalEan()
}
