package de.velnotix.shared.bisprint

/**
 * Outcome of one print attempt: success, a required permission, or an error.
 */
sealed class PrintJobResult {

    data object Success : PrintJobResult()

    data class RequiresPermission(val permission: String) : PrintJobResult()

    data class Error(val message: String) : PrintJobResult()
}
