/*
 * Runs a Google sign-in through the Credential Manager and reduces the result to an Outcome.
 * Success carries the Google ID token, Cancelled means the user dismissed the picker, NoAccount
 * means no credential is available, and Error carries the exception message. The request holds a
 * single Sign-in-with-Google option built from the given server client id. On success, the time
 * from starting the request to receiving the token is logged.
 */
package com.velnotix.wms.data

import android.app.Activity
import android.os.SystemClock
import android.util.Log
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Startet den nativen Kontenwähler (Credential Manager).
 *
 * Firebase muss den SHA-1 des Signing-Keys dieses Builds kennen,
 * sonst meldet der Credential Manager eine NoCredentialException.
 */
@Singleton
class GoogleSignInHelper @Inject constructor() {

    companion object {
        private const val TAG = "GoogleSignInHelper"
    }

    /**
     * [serverClientId] = Web OAuth-Client-ID.
     */
    suspend fun signIn(activity: Activity, serverClientId: String): Outcome {
        val credentialManager = CredentialManager.create(activity)
        val googleOption = GetSignInWithGoogleOption.Builder(serverClientId).build()
        // elapsedRealtime is monotonic, so the logged duration is not distorted by changes to the
        // wall clock.
        val start = SystemClock.elapsedRealtime()

        return try {
            val request = GetCredentialRequest.Builder()
                .addCredentialOption(googleOption)
                .build()

            // Suspends while the account picker is shown; the activity supplies the UI context the
            // picker needs.
            val result = credentialManager.getCredential(activity, request)
            // Reads the ID token out of the returned credential's data bundle; any exception
            // thrown here falls through to the generic catch and becomes an Error outcome.
            val googleCredential = GoogleIdTokenCredential.createFrom(result.credential.data)
            Log.i(
                TAG,
                "Google Sign-In UI+token: ${SystemClock.elapsedRealtime() - start}ms",
            )
            Outcome.Success(googleCredential.idToken)
        } catch (e: GetCredentialCancellationException) {
            Log.d(TAG, "Google Sign-In cancelled")
            Outcome.Cancelled
        } catch (e: NoCredentialException) {
            Log.e(
                TAG,
                "Kein Google-Credential verfügbar. SHA-1 des Signing-Keys im Firebase-Projekt " +
                    "'your-firebase-project' für 'com.velnotix.wms' eintragen.",
                e,
            )
            Outcome.NoAccount
        } catch (e: Exception) {
            Log.e(TAG, "Google Sign-In failed", e)
            Outcome.Error(e.message ?: "Unbekannter Fehler")
        }
    }

    sealed class Outcome {
        data class Success(val idToken: String) : Outcome()
        data object Cancelled : Outcome()
        data object NoAccount : Outcome()
        data class Error(val message: String) : Outcome()
    }
}
