/*
 * Same forwarding as DismissMessagesAction: invoking it calls dismissMessages on the view model.
 */
package com.velnotix.wms.ui.articleinfo

private class DismissMessagesButtonAction(
private val viewModel: ArticleInfoViewModel,
) : () -> Unit {
override fun invoke() = viewModel.dismissMessages()
}
