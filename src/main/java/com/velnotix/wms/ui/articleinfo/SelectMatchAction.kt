/*
 * Takes a chosen MdeArticleMatch and passes it to the view model's selectMatch.
 */
package com.velnotix.wms.ui.articleinfo

import de.velnotix.shared.wawi.MdeArticleMatch

private class SelectMatchAction(
private val viewModel: ArticleInfoViewModel,
) : (MdeArticleMatch) -> Unit {
override fun invoke(match: MdeArticleMatch) = viewModel.selectMatch(match)
}
