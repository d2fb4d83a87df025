/*
 * Handles Firebase Cloud Messaging callbacks. A new token is saved to preferences with a
 * pending-upload flag and then sent to the server in the background. Incoming data messages are
 * dispatched by their "type" key to a settings refresh, a server-side logout, or a one-off print
 * job run. Hilt fills the injected fields before the callbacks use them. The preference name and
 * keys are public, so the stored token and flag are reachable from outside this class.
 */
package com.velnotix.wms.data

import android.content.Context
import android.util.Log

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import dagger.hilt.android.AndroidEntryPoint

import de.velnotix.shared.bisprint.PrintJobWorker
import de.velnotix.shared.wawi.FcmTokenRequest
import de.velnotix.shared.wawi.WaWiApiService
import de.velnotix.shared.wawi.WaWiTokenManager

import javax.inject.Inject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

@AndroidEntryPoint
class WmsFCMService : Hilt_WmsFCMService() {

    @Inject lateinit var api: WaWiApiService
    @Inject lateinit var mdeSettingsRepository: MdeSettingsRepository
    @Inject lateinit var tokenManager: WaWiTokenManager

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later token uploads
     * still run.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    override fun onNewToken(token: String) {
        Log.i(TAG, "New FCM token received")
        val prefs = applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The token and a true flag are written before the network call, so the flag stays true if
        // the upload fails or never finishes.
        prefs.edit()
            .putString(KEY_TOKEN, token)
            .putBoolean(KEY_NEEDS_UPLOAD, true)
            .apply()
        scope.launch {
            // Any failure is swallowed, and only a successful HTTP response clears the flag.
            runCatching {
                val resp = api.registerFcmToken(FcmTokenRequest(token))
                if (resp.isSuccessful) {
                    prefs.edit().putBoolean(KEY_NEEDS_UPLOAD, false).apply()
                }
            }
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        // Messages without a "type" entry are dropped without logging.
        val type = data["type"] ?: return
        val category = data["category"]
        Log.d(TAG, "FCM received: type=$type category=$category")

        when (type) {
            "settings" -> runBlocking(Dispatchers.IO) {
                if (category == "mde") mdeSettingsRepository.refresh()
            }
            "session" -> if (data["action"] == "logout") {
                Log.i(TAG, "FCM: session/logout — Gerät wurde serverseitig abgemeldet")
                // Tokens are cleared before the auth failure is emitted, so listeners reacting to
                // it already see no tokens.
                tokenManager.clearTokens()
                tokenManager.emitAuthFailed()
            }
            "printJob" -> {
                Log.i(TAG, "FCM: printJob — starte PrintJobWorker.runOnce")
                PrintJobWorker.runOnce(applicationContext)
            }
            else -> Log.d(TAG, "Unhandled FCM type: $type")
        }
    }

    companion object {
        private const val TAG = "WmsFCM"
        const val PREFS = "wms_fcm_prefs"
        const val KEY_TOKEN = "fcm_token"
        const val KEY_NEEDS_UPLOAD = "fcm_token_needs_upload"
    }
}
