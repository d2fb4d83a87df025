/*
 * Hands the given string to the view model's lookup method.
 */
package com.velnotix.wms.ui.articleinfo

private class LookupAction(
private val viewModel: ArticleInfoViewModel,
) : (String) -> Unit {
override fun invoke(value: String) = viewModel.lookup(value)
}
