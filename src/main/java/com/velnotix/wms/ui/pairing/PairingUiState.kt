/*
 * UI state for pairing; isPaired has no default and must always be supplied.
 */
package com.velnotix.wms.ui.pairing

data class PairingUiState(
    val isPaired: Boolean,
    val isRegistering: Boolean = false,
    val deviceName: String? = null,
    val errorMessage: String? = null,
)
