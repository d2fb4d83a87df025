/*
 * Runs the login screen: one LoginUiState lives in a StateFlow, and each user action (typing,
 * password login, Google sign-in, tenant choice, password reset, resending verification, logout)
 * replaces it through copy-based updates. Password login and the Google token exchange handle
 * responses the same way. On success they store the tokens, the user and the licenses in
 * WaWiTokenManager; on failure readFailure turns the response into a message, a code and an
 * optional tenant list. A tenant_selection_required code with tenants opens a picker instead of
 * showing an error, and selectTenant then repeats either the password login or the Google exchange
 * with the chosen tenantId, depending on googleSelectPending. The Google ID token of the last
 * attempt is kept in memory, so that retry needs no second Google picker.
 */
package com.velnotix.wms.ui.login

import android.app.Activity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velnotix.wms.data.DeviceInfoProvider
import com.velnotix.wms.data.GoogleSignInHelper
import dagger.hilt.android.lifecycle.HiltViewModel
import de.velnotix.shared.wawi.WaWiApiService
import de.velnotix.shared.wawi.WaWiAuthResponse
import de.velnotix.shared.wawi.WaWiForgotPasswordRequest
import de.velnotix.shared.wawi.WaWiGoogleTokenRequest
import de.velnotix.shared.wawi.WaWiLoginRequest
import de.velnotix.shared.wawi.WaWiResendVerificationRequest
import de.velnotix.shared.wawi.WaWiTenantOption
import de.velnotix.shared.wawi.WaWiTokenManager
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * All network work runs in viewModelScope, so requests still in flight are cancelled when the
 * ViewModel is cleared.
 */
@HiltViewModel
class LoginViewModel @Inject constructor(
    private val api: WaWiApiService,
    private val tokenManager: WaWiTokenManager,
    private val googleSignInHelper: GoogleSignInHelper,
    private val deviceInfo: DeviceInfoProvider
) : ViewModel() {

    /**
     * Each change goes through update, which applies the copy atomically, so coroutines that
     * finish at the same time do not overwrite each other's fields.
     */
    private val _uiState = MutableStateFlow(LoginUiState())
    val uiState: StateFlow<LoginUiState> = _uiState.asStateFlow()

    /** Hält den Google-ID-Token des letzten Versuchs, damit nach der Mandanten-Auswahl
     *  kein erneuter Google-Flow nötig ist (RAM-only, nie persistiert). */
    private var lastGoogleIdToken: String? = null

    init {
        // A user cached from an earlier session fills loggedInUserEmail at once, without a network
        // call; the Google status check then runs in the background and does not block
        // construction.
        val cached = tokenManager.getCachedUser()
        _uiState.update { it.copy(loggedInUserEmail = cached?.email) }
        // Check ob Google Sign-In vom Backend angeboten wird
        checkGoogleSignInAvailability()
    }

    /**
     * Clearing error here makes a stale message disappear on the first keystroke.
     */
    fun onEmailChange(value: String) {
        // Tippen löst den „nicht verifiziert“-Zustand auf (neuer Versuch / neue Adresse)
        _uiState.update { it.copy(email = value, error = null, emailNotVerified = false) }
    }
    /**
     * Same reset rule as onEmailChange, so editing either field clears both the error and the
     * not-verified flag.
     */
    fun onPasswordChange(value: String) =
        _uiState.update { it.copy(password = value, error = null, emailNotVerified = false) }

    /** Fragt das Backend ob Google Sign-In aktiviert ist + welche Web-Client-ID gilt.
     *  Wenn ja: zeigt den Google-Button im UI. */
    private fun checkGoogleSignInAvailability() {
        viewModelScope.launch {
            try {
                val resp = api.getGoogleAuthStatus()
                val body = resp.body()
                // The button is offered only when all three conditions hold: a successful HTTP
                // status, a parsed body, and the enabled flag.
                if (resp.isSuccessful && body != null && body.enabled) {
                    val serverClientId = body.clientId
                    // A blank client ID keeps the button hidden even when the backend reports
                    // Google as enabled, because signInWithGoogle needs that ID. No branch here
                    // sets googleSignInAvailable back to false, so an earlier true value stays.
                    if (!serverClientId.isNullOrBlank()) {
                        _uiState.update {
                            it.copy(
                                googleSignInAvailable = true,
                                googleServerClientId = serverClientId
                            )
                        }
                    }
                }
            } catch (_: Exception) {
                // Network-Fehler ist OK — Button bleibt dann versteckt
            }
        }
    }

    /**
     * Startet Google Sign-In im UI: öffnet System-Picker, holt ID-Token und tauscht ihn gegen ein App-JWT.
     * @param activity Aktuelle Activity (für Picker)
     */
    fun signInWithGoogle(activity: Activity) {
        // Returns without feedback until the status check has stored a client ID, so a tap before
        // that call completes does nothing.
        val clientId = _uiState.value.googleServerClientId ?: return
        viewModelScope.launch {
            // Every outcome branch below, and exchangeGoogleIdToken on success or failure, resets
            // googleLoading.
            _uiState.update { it.copy(googleLoading = true, error = null) }
            // Suspends while the system account picker is open; each branch below maps one outcome
            // onto the state.
            val outcome = googleSignInHelper.signIn(activity, clientId)
            when (outcome) {
                is GoogleSignInHelper.Outcome.Success -> {
                    // googleLoading stays true here; exchangeGoogleIdToken clears it on every
                    // path, including exceptions.
                    exchangeGoogleIdToken(outcome.idToken)
                }
                // A cancelled picker only stops the spinner and sets no error.
                GoogleSignInHelper.Outcome.Cancelled -> {
                    _uiState.update { it.copy(googleLoading = false) }
                }
                GoogleSignInHelper.Outcome.NoAccount -> {
                    _uiState.update {
                        it.copy(
                            googleLoading = false,
                            error = "Google-Anmeldung für diese App nicht freigeschaltet. " +
                                "Bitte den Admin bitten, das MDE-Paket im Firebase-Projekt zu registrieren."
                        )
                    }
                }
                is GoogleSignInHelper.Outcome.Error -> {
                    _uiState.update {
                        it.copy(googleLoading = false, error = "Google-Anmeldung: ${outcome.message}")
                    }
                }
            }
        }
    }

    /**
     * Tauscht ein Google-ID-Token gegen ein App-JWT. Optional mit expliziter
     * Tenant-Auswahl, wenn der User mehrere Mandanten hat.
     */
    private suspend fun exchangeGoogleIdToken(idToken: String, tenantId: String? = null) {
        // Für Mandanten-Auswahl merken wir uns das Token, damit der zweite Tap ohne
        // erneuten Google-Picker auskommt.
        lastGoogleIdToken = idToken
        try {
            // The first exchange sends tenantId null; only retryGoogleWithTenant passes a chosen
            // tenant.
            val resp = api.googleTokenLogin(
                WaWiGoogleTokenRequest(
                    idToken = idToken,
                    deviceId = deviceInfo.androidId(),
                    deviceName = deviceInfo.defaultDeviceName(),
                    client = "mde",
                    tenantId = tenantId
                )
            )
            val body = resp.body()
            val token = body?.accessToken
            val user = body?.user
            // Five conditions must all hold for success; if any token, user or success flag is
            // missing, the response takes the failure path, even with HTTP 200.
            if (resp.isSuccessful && body != null && body.success && token != null && user != null) {
                // expiresIn falls back to 3600 seconds, one hour, when the backend omits it.
                tokenManager.saveTokens(
                    accessToken = token,
                    refreshToken = body.refreshToken ?: "",
                    expiresInSeconds = body.expiresIn ?: 3600
                )
                // Tokens, user and licenses are stored before the state update below, so anything
                // reacting to loggedInUserEmail finds them already saved.
                tokenManager.saveUser(user)
                tokenManager.saveLicenses(body.licenses ?: emptyList())
                _uiState.update {
                    it.copy(
                        googleLoading = false,
                        password = "",
                        loggedInUserEmail = user.email
                    )
                }
            } else {
                // Mandanten-Auswahl statt Fehler: Backend antwortet mit JSON {code, tenants[]}
                val failure = readFailure(resp.errorBody()?.string(), body)
                // The picker opens only when tenants are actually listed; a tenant-selection code
                // with no tenants is shown as an error instead. googleSelectPending=true routes
                // the later selectTenant call back into the Google exchange.
                if (failure.code == CODE_TENANT_SELECTION && !failure.tenants.isNullOrEmpty()) {
                    _uiState.update {
                        it.copy(
                            googleLoading = false,
                            tenantOptions = failure.tenants,
                            googleSelectPending = true
                        )
                    }
                } else {
                    // Message precedence: the parsed failure text, then the body message, then a
                    // status fallback, for example "(HTTP 502)" for a gateway error.
                    val msg = failure.message ?: body?.message
                        ?: "Google-Anmeldung fehlgeschlagen (HTTP ${resp.code()})"
                    _uiState.update { it.copy(googleLoading = false, error = msg) }
                }
            }
        } catch (e: Exception) {
            // Catches network errors and also anything thrown while storing tokens; either way the
            // spinner stops.
            _uiState.update {
                it.copy(googleLoading = false, error = e.message ?: "Netzwerkfehler")
            }
        }
    }

    /** "Passwort vergessen" — schickt Reset-Mail. Erwartet dass email gefüllt ist. */
    fun forgotPassword() {
        // Trimmed so that surrounding spaces neither fail the check nor reach the request.
        val email = _uiState.value.email.trim()
        // Only a minimal format check: "a@" passes, while "abc" or an empty field is rejected
        // without a network call.
        if (email.isBlank() || !email.contains("@")) {
            _uiState.update { it.copy(error = "Bitte eine gültige E-Mail eintragen") }
            return
        }
        viewModelScope.launch {
            // Clears both error and info, so an earlier message does not remain next to the new
            // result.
            _uiState.update { it.copy(forgotPasswordInProgress = true, error = null, info = null) }
            try {
                val resp = api.forgotPassword(WaWiForgotPasswordRequest(email))
                val body = resp.body()
                // Needs a successful status, a parsed body and body.success together; any other
                // answer becomes an error using the body message or the HTTP code.
                if (resp.isSuccessful && body != null && body.success) {
                    _uiState.update {
                        it.copy(
                            forgotPasswordInProgress = false,
                            info = "E-Mail mit Reset-Link wurde verschickt (sofern das Konto existiert)."
                        )
                    }
                } else {
                    val msg = body?.message ?: "Anfrage fehlgeschlagen (HTTP ${resp.code()})"
                    _uiState.update { it.copy(forgotPasswordInProgress = false, error = msg) }
                }
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(
                        forgotPasswordInProgress = false,
                        error = e.message ?: "Netzwerkfehler"
                    )
                }
            }
        }
    }

    /**
     * Bestätigungsmail erneut versenden. Dafür werden E-Mail + Passwort mitgeschickt.
     */
    fun resendVerification() {
        // The request uses this snapshot, so edits made while the request runs are not sent.
        val state = _uiState.value
        if (state.email.isBlank() || state.password.isBlank()) {
            _uiState.update { it.copy(error = "Bitte E-Mail und Passwort eingeben") }
            return
        }
        viewModelScope.launch {
            _uiState.update {
                it.copy(resendInProgress = true, error = null, info = null)
            }
            try {
                val resp = api.resendVerification(
                    WaWiResendVerificationRequest(email = state.email, password = state.password)
                )
                val body = resp.body()
                // Success here depends only on the HTTP status; the body message, when present,
                // replaces the default info text.
                if (resp.isSuccessful) {
                    _uiState.update {
                        it.copy(
                            resendInProgress = false,
                            info = body?.message ?: DEFAULT_RESEND_INFO
                        )
                    }
                } else {
                    // The error text for this path carries only the status code; the body message
                    // is not read here.
                    _uiState.update {
                        it.copy(
                            resendInProgress = false,
                            error = "Anfrage fehlgeschlagen (HTTP ${resp.code()})"
                        )
                    }
                }
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(
                        resendInProgress = false,
                        error = e.message ?: "Netzwerkfehler"
                    )
                }
            }
        }
    }

    fun login() {
        // Beim Haupt-Login KEIN tenantId mitschicken — bei mehreren Mandanten antwortet
        // das Backend mit einer Mandanten-Liste zur Auswahl.
        doLogin(tenantId = null)
    }

    /** Wird aufgerufen wenn der User beim Mandanten-Picker einen Eintrag auswählt. */
    fun selectTenant(tenantId: String) {
        // googleSelectPending, set only by the Google failure path, decides which login is
        // repeated with the chosen tenant.
        if (_uiState.value.googleSelectPending) {
            retryGoogleWithTenant(tenantId)
        } else {
            doLogin(tenantId = tenantId)
        }
    }

    /** Schließt den Mandanten-Picker ohne Login (User hat abgebrochen). */
    fun dismissTenantSelection() {
        // Closes the picker without touching lastGoogleIdToken, so a later Google tenant retry can
        // still reuse it.
        _uiState.update {
            it.copy(
                tenantOptions = null,
                googleSelectPending = false
            )
        }
    }

    /** Mandanten-Auswahl nach Google-Sign-In: erneuter Token-Tausch mit gewähltem tenantId. */
    private fun retryGoogleWithTenant(tenantId: String) {
        // The token is null only when no Google exchange has run in this ViewModel instance, since
        // exchangeGoogleIdToken is the only place that sets it.
        val token = lastGoogleIdToken ?: run {
            _uiState.update {
                it.copy(
                    tenantOptions = null,
                    googleSelectPending = false,
                    error = "Google-Anmeldung bitte erneut starten"
                )
            }
            return
        }
        viewModelScope.launch {
            // Closes the picker and starts the spinner before the suspending exchange, so the
            // picker cannot be tapped twice for one request.
            _uiState.update {
                it.copy(
                    tenantOptions = null,
                    googleSelectPending = false,
                    googleLoading = true,
                    error = null
                )
            }
            exchangeGoogleIdToken(token, tenantId)
        }
    }

    /**
     * Shared by login (tenantId null) and selectTenant (chosen tenantId).
     */
    private fun doLogin(tenantId: String?) {
        val state = _uiState.value
        // Checked before launching, so empty fields never cause a request.
        if (state.email.isBlank() || state.password.isBlank()) {
            _uiState.update { it.copy(error = "Bitte E-Mail und Passwort eingeben") }
            return
        }

        viewModelScope.launch {
            // Resetting tenantOptions and googleSelectPending closes any picker left over from an
            // earlier attempt before the new request.
            _uiState.update {
                it.copy(
                    loading = true,
                    error = null,
                    info = null,
                    emailNotVerified = false,
                    tenantOptions = null,
                    googleSelectPending = false
                )
            }

            try {
                // Unlike the Google request, this one sends no device name.
                val response = api.login(
                    WaWiLoginRequest(
                        email = state.email,
                        password = state.password,
                        deviceId = deviceInfo.androidId(),
                        client = "mde",
                        tenantId = tenantId
                    )
                )

                val body = response.body()
                val token = body?.accessToken
                val user = body?.user
                // Same five-part success check as the Google exchange; a 200 answer without token
                // or user is treated as a failure.
                if (response.isSuccessful && body != null && body.success && token != null && user != null) {
                    tokenManager.saveTokens(
                        accessToken = token,
                        refreshToken = body.refreshToken ?: "",
                        expiresInSeconds = body.expiresIn ?: 3600
                    )
                    tokenManager.saveUser(user)
                    tokenManager.saveLicenses(body.licenses ?: emptyList())

                    _uiState.update {
                        it.copy(
                            loading = false,
                            password = "",
                            loggedInUserEmail = user.email
                        )
                    }
                } else {
                    // Fehlerpfad: strukturierte Antwort auslesen (Mandanten-Picker / Verifizierung)
                    val failure = readFailure(response.errorBody()?.string(), body)
                    // With tenants present this returns early; with none it falls through to the
                    // normal error below.
                    if (failure.code == CODE_TENANT_SELECTION) {
                        val tenants = failure.tenants
                        if (!tenants.isNullOrEmpty()) {
                            // Backend wartet auf tenantId-Auswahl → Picker öffnen statt Fehler.
                            _uiState.update {
                                it.copy(
                                    loading = false,
                                    tenantOptions = failure.tenants,
                                    googleSelectPending = false
                                )
                            }
                            // Leaves error null and the picker open. The user continues
                            // through selectTenant or dismissTenantSelection.
                            return@launch
                        }
                    }
                    // emailNotVerified becomes true only for the email_not_verified code, and then
                    // the resend flow can use the email and password still in the state.
                    _uiState.update {
                        it.copy(
                            loading = false,
                            error = failure.messageFor(response.code()),
                            emailNotVerified = failure.code == CODE_EMAIL_NOT_VERIFIED
                        )
                    }
                }
            } catch (e: Exception) {
                // Any exception, including a failed parse inside the client call, ends loading and
                // shows the exception text or a generic network message.
                _uiState.update {
                    it.copy(loading = false, error = e.message ?: "Netzwerkfehler")
                }
            }
        }
    }

    /**
     * Strukturiert ausgelesener Login-Fehler. Das Backend antwortet bei Sonderfällen mit
     * einem JSON-Body `{ error, code?, tenants? }`.
     */
    private data class LoginFailure(
        val message: String?,
        val code: String?,
        val tenants: List<WaWiTenantOption>?
    ) {
        /**
         * Precedence: a server message wins, then the not-verified code, then the status code.
         * Example: no message, no code and HTTP 401 gives the invalid-credentials text, while HTTP
         * 500 gives the generic text with "(HTTP 500)".
         */
        fun messageFor(httpCode: Int): String = when {
            message != null -> message
            code == CODE_EMAIL_NOT_VERIFIED -> FALLBACK_EMAIL_NOT_VERIFIED
            httpCode == 401 -> "Ungültige Zugangsdaten"
            httpCode == 403 -> FALLBACK_403
            else -> "Login fehlgeschlagen (HTTP $httpCode)"
        }
    }

    /**
     * Bevorzugt das Error-Body-JSON; fällt als Rückfall auf den bereits geparsten Body zurück.
     */
    private fun readFailure(rawErrorBody: String?, body: WaWiAuthResponse?): LoginFailure {
        // Starts from the already parsed body, with its error field preferred over its message
        // field.
        var message = body?.error ?: body?.message
        var code = body?.code
        var tenants: List<WaWiTenantOption>? = body?.tenants
        // The raw error body is read only when non-blank, and each of its fields replaces the body
        // value only if that field is itself non-blank.
        if (!rawErrorBody.isNullOrBlank()) {
            try {
                // JSONObject throws on text that is not a JSON object, and the catch below then
                // keeps the values taken from the parsed body.
                val json = JSONObject(rawErrorBody)
                val fromError = json.optString("error")
                val fromMessage = json.optString("message")
                // Within the error body, "error" again wins over "message", matching the order
                // used for the parsed body.
                val text = fromError.ifBlank { fromMessage }
                if (text.isNotBlank()) message = text
                val fromCode = json.optString("code")
                if (fromCode.isNotBlank()) code = fromCode
                json.optJSONArray("tenants")?.let { arr ->
                    val parsed = buildList {
                        for (i in 0 until arr.length()) {
                            // Entries that are not objects are skipped rather than failing the
                            // whole list.
                            val o = arr.optJSONObject(i) ?: continue
                            val tenantId = o.optString("tenantId")
                            // An entry without a tenantId cannot be selected, so it is dropped.
                            if (tenantId.isBlank()) continue
                            add(
                                WaWiTenantOption(
                                    tenantId = tenantId,
                                    companyName = o.optString("companyName").ifBlank { null },
                                    userId = o.optString("userId").ifBlank { null }
                                )
                            )
                        }
                    }
                    // If no usable entry remains, the tenants from the parsed body are kept.
                    if (parsed.isNotEmpty()) tenants = parsed
                }
            } catch (_: Exception) {
                // Kein JSON-Body → Rückfall auf den geparsten Body (oben)
            }
        }
        // A blank message becomes null so that messageFor falls through to the code and status
        // fallbacks.
        return LoginFailure(message = message?.takeIf { it.isNotBlank() }, code = code, tenants = tenants)
    }

    /**
     * Clears stored tokens, then resets the whole screen state, including typed email and any
     * Google availability, before checking availability again.
     */
    fun logout() {
        // Tokens are cleared before the state reset, so nothing observing loggedInUserEmail=null still
        // finds stored tokens.
        tokenManager.clearTokens()
        // Replacing the state with a fresh LoginUiState also drops the email field, error, info
        // and any open tenant picker.
        _uiState.update { LoginUiState() }
        // Nach Logout Google-Status neu prüfen
        checkGoogleSignInAvailability()
    }

    /**
     * Codes are compared with the code field from readFailure; the fallback texts apply only when
     * the server sent no message.
     */
    private companion object {
        const val CODE_EMAIL_NOT_VERIFIED = "email_not_verified"
        const val CODE_TENANT_SELECTION = "tenant_selection_required"
        const val FALLBACK_EMAIL_NOT_VERIFIED =
            "E-Mail-Adresse noch nicht bestätigt. Bitte den Link in der Bestätigungsmail öffnen."
        const val FALLBACK_403 =
            "Anmeldung abgelehnt. Möglich sind eine unbestätigte E-Mail-Adresse oder ein ausgeschöpftes Benutzer-Kontingent."
        const val DEFAULT_RESEND_INFO =
            "Bestätigungsmail verschickt. Bitte den Link in der E-Mail öffnen und danach erneut anmelden."
    }
}
