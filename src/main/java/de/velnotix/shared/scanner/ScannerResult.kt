/*
 * Reports whether a scanner operation succeeded, failed, or still needs a permission.
 */
package de.velnotix.shared.scanner

/**
 * Scanner result types
 */
sealed class ScannerResult {
    object Success : ScannerResult()
    data class Error(val message: String, val exception: Throwable? = null) : ScannerResult()
    /**
     * Carries the permission name that the caller must request.
     */
    data class RequiresPermission(val permission: String) : ScannerResult()
}
