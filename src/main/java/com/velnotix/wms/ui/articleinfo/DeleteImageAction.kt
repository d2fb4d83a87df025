/*
 * Passes an image id straight to the view model's deleteImage.
 */
package com.velnotix.wms.ui.articleinfo

private class DeleteImageAction(
private val viewModel: ArticleInfoViewModel,
) : (String) -> Unit {
override fun invoke(id: String) = viewModel.deleteImage(id)
}
