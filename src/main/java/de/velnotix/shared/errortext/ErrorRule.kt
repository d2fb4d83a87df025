/*
 * Immutable rule bundling support code, priority, category, retry flag and matchers with title,
 * explanation and hint.
 */
package de.velnotix.shared.errortext

data class ErrorRule(
    val supportCode: String,
    val priority: Int,
    val category: ErrorCategory,
    val retriable: Boolean,
    val matchers: List<Matcher>,
    val title: String,
    val explanation: String,
    val hint: String,
)
