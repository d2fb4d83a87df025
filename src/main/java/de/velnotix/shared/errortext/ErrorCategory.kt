/*
 * Two error categories, each carrying its lowercase snake_case string in wire.
 */
package de.velnotix.shared.errortext

enum class ErrorCategory(val wire: String) {
    SELF_FIX("self_fix"),
    CONTACT_SUPPORT("contact_support"),
}
