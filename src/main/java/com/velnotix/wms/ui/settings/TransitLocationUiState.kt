package com.velnotix.wms.ui.settings

/**
 * Screen state; the loading and saving flags are tracked independently of each other.
 */
data class TransitLocationUiState(
    val loading: Boolean = false,
    val saving: Boolean = false,
    /** Das Label des Nutzers ("Umlagerungsplatz …") */
    val name: String = "",
    /** Anzeige, solange [name] leer ist. */
    val fallbackName: String? = null,
    val message: String? = null,
    val error: String? = null,
)
