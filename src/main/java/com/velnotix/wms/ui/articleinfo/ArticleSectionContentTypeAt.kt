/*
 * Returns the content type of the item at a given list index.
 */
package com.velnotix.wms.ui.articleinfo

class ArticleSectionContentTypeAt(
private val contentType: (Any?) -> Any?,
private val items: List<Any>,
) : (Int) -> Any? {
override fun invoke(index: Int): Any? = contentType(items[index])
}
