/*
 * Holds an image id with a URL that defaults to null.
 */
package de.velnotix.shared.wawi

data class SyncArticleImage(val id: String, val imageUrl: String? = null)
