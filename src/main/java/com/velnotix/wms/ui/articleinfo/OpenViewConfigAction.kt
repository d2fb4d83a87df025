/*
 * A no-argument callback that calls openViewConfig on the view model.
 */
package com.velnotix.wms.ui.articleinfo

private class OpenViewConfigAction(
private val viewModel: ArticleInfoViewModel,
) : () -> Unit {
override fun invoke() = viewModel.openViewConfig()
}
