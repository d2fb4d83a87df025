package de.velnotix.shared.wawi

/** Request with the image hashes to check for missing ones. */
data class BackupImageMissingRequest(val hashes: List<String>)
