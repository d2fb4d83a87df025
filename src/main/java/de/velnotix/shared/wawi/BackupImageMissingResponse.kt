package de.velnotix.shared.wawi

/** Response with the missing image hashes. */
data class BackupImageMissingResponse(
    val success: Boolean = false,
    val missing: List<String> = emptyList(),
    val known: Int = 0
)
