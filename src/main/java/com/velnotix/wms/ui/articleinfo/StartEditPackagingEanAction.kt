/*
 * Takes an MdePackagingUnitInfo and hands it unchanged to the view model's startEditPackagingEan
 * method.
 */
package com.velnotix.wms.ui.articleinfo

import de.velnotix.shared.wawi.MdePackagingUnitInfo

private class StartEditPackagingEanAction(
private val viewModel: ArticleInfoViewModel,
) : (MdePackagingUnitInfo) -> Unit {
override fun invoke(packaging: MdePackagingUnitInfo) = viewModel.startEditPackagingEan(packaging)
}
