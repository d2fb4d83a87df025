/*
 * Passes the MdeArticleEan entry to be edited unchanged to the view model's
 * startEditAdditionalEan.
 */
package com.velnotix.wms.ui.articleinfo

import de.velnotix.shared.wawi.MdeArticleEan

private class StartEditAdditionalEanAction(
private val viewModel: ArticleInfoViewModel,
) : (MdeArticleEan) -> Unit {
override fun invoke(eanEntry: MdeArticleEan) = viewModel.startEditAdditionalEan(eanEntry)
}
