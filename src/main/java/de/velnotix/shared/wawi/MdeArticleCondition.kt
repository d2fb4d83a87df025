/*
 * Holds an article condition as a nullable name and code.
 */
package de.velnotix.shared.wawi

data class MdeArticleCondition(
    val name: String? = null,
    val code: String? = null,
)
