/*
 * Forwards an EAN string to the view model's deleteAdditionalEan call.
 */
package com.velnotix.wms.ui.articleinfo

private class DeleteAdditionalEanAction(
private val viewModel: ArticleInfoViewModel,
) : (String) -> Unit {
override fun invoke(ean: String) = viewModel.deleteAdditionalEan(ean)
}
