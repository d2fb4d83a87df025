/*
 * A function that ignores its item and always returns null.
 */
package com.velnotix.wms.ui.articleinfo

object ArticleSectionNullKey : (Any?) -> Any? {
override fun invoke(item: Any?): Any? = null
}
