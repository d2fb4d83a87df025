package de.velnotix.shared.wawi

/**
 * Public-menu settings of a restaurant.
 *
 * @property languages Language codes such as `["de", "en"]`.
 */
data class ScanToOrderMenuSettings(
    val restaurantName: String,
    val restaurantCode: String,
    val logoUrl: String? = null,
    val languages: List<String> = listOf("de", "en"),
    val showImages: Boolean = true,
    val showDescriptions: Boolean = true,
    val currency: String = "EUR",
    val countryCode: String = "DE",
    /** Optional brand colours. */
    val colorPrimary: String? = null,
    val colorAccent: String? = null,
    val colorBackground: String? = null,
    val colorText: String? = null,
    /** Selected colour preset id. */
    val colorPreset: String? = null,
)
