/*
 * Forwards each new scan input value to the view model's onScanInputChange.
 */
package com.velnotix.wms.ui.articleinfo

private class ScanInputChangeAction(
private val viewModel: ArticleInfoViewModel,
) : (String) -> Unit {
override fun invoke(value: String) = viewModel.onScanInputChange(value)
}
