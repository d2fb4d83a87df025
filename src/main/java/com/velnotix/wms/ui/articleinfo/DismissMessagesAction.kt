/*
 * A no-argument callback that asks the view model to dismiss messages.
 */
package com.velnotix.wms.ui.articleinfo

private class DismissMessagesAction(
private val viewModel: ArticleInfoViewModel,
) : () -> Unit {
override fun invoke() = viewModel.dismissMessages()
}
