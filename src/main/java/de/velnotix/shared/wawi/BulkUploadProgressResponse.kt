/*
 * Carries a success flag, a count, earliest and latest strings, a per-request limit, and optional
 * error text.
 */
package de.velnotix.shared.wawi

/**
 * maxPerRequest defaults to 500; the other optional fields default to zero or null.
 */
data class BulkUploadProgressResponse(
    val success: Boolean,
    val count: Int = 0,
    val earliest: String? = null,
    val latest: String? = null,
    val maxPerRequest: Int = 500,
    val error: String? = null,
    val message: String? = null,
)
