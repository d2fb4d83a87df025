/*
 * Holds one immutable snapshot of the login screen's input, progress flags and messages. Its
 * defaults describe an empty, idle form.
 */
package com.velnotix.wms.ui.login

import de.velnotix.shared.wawi.WaWiTenantOption

/**
 * As a data class, it is updated through copy(), which replaces the named fields and keeps the
 * rest. Equality compares every field.
 */
data class LoginUiState(
    val email: String = "",
    val password: String = "",
    val loading: Boolean = false,
    val googleLoading: Boolean = false,
    val error: String? = null,
    val info: String? = null,
    val loggedInUserEmail: String? = null,
    val googleSignInAvailable: Boolean = false,
    val googleServerClientId: String? = null,
    val forgotPasswordInProgress: Boolean = false,
    val emailNotVerified: Boolean = false,
    val resendInProgress: Boolean = false,
    val tenantOptions: List<WaWiTenantOption>? = null,
    val googleSelectPending: Boolean = false,
)
