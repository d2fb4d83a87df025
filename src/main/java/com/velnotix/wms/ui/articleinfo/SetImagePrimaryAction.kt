/*
 * Forwards an image id to the view model's setImagePrimary call.
 */
package com.velnotix.wms.ui.articleinfo

private class SetImagePrimaryAction(
private val viewModel: ArticleInfoViewModel,
) : (String) -> Unit {
override fun invoke(id: String) = viewModel.setImagePrimary(id)
}
