package de.velnotix.shared.wawi

// ---------- Slug-Check ----------

data class SlugCheckResponse(
    val available: Boolean,
    val slug: String? = null
)
