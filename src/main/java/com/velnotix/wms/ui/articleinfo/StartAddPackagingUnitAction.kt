/*
 * A no-argument callback that calls startAddPackagingUnit on the view model.
 */
package com.velnotix.wms.ui.articleinfo

private class StartAddPackagingUnitAction(
private val viewModel: ArticleInfoViewModel,
) : () -> Unit {
override fun invoke() = viewModel.startAddPackagingUnit()
}
