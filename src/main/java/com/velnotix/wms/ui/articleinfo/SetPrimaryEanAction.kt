/*
 * Forwards an EAN string to the view model's setPrimaryEan method.
 */
package com.velnotix.wms.ui.articleinfo

private class SetPrimaryEanAction(
private val viewModel: ArticleInfoViewModel,
) : (String) -> Unit {
override fun invoke(ean: String) = viewModel.setPrimaryEan(ean)
}
