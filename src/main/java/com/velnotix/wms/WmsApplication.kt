package com.velnotix.wms

import android.app.Application
import android.util.Log
import androidx.hilt.work.HiltWorkerFactory
import androidx.work.Configuration
import com.velnotix.wms.data.MdeSettingsRepository
import com.velnotix.wms.data.WarehouseRepository
import com.velnotix.wms.data.WmsFCMService
import com.velnotix.wms.work.PackCompletionWorker
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import dagger.hilt.android.HiltAndroidApp
import de.velnotix.shared.bisprint.PrintJobRepository
import de.velnotix.shared.bisprint.PrintJobWorker
import de.velnotix.shared.wawi.FcmTokenRequest
import de.velnotix.shared.wawi.WaWiApiService
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

@HiltAndroidApp
class WmsApplication : Hilt_WmsApplication(), Configuration.Provider {

    companion object {
        private const val TAG = "WmsApp"
    }

    @Inject lateinit var workerFactory: HiltWorkerFactory
    @Inject lateinit var printJobRepository: PrintJobRepository
    @Inject lateinit var mdeSettingsRepository: MdeSettingsRepository
    @Inject lateinit var warehouseRepository: WarehouseRepository
    @Inject lateinit var api: WaWiApiService

    /**
     * SupervisorJob keeps one failed launch from cancelling the others. The scope is never
     * cancelled and lives as long as the process.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    override fun onCreate() {
        // Hilt injects the lateinit fields during super.onCreate(), so it must run before any of
        // them is used.
        super.onCreate()

        // Start the print relay worker if relaying is enabled on this device
        if (printJobRepository.isRelayEnabled()) {
            // With relaying disabled, nothing here cancels an already scheduled worker.
            PrintJobWorker.schedulePeriodic(this)
        }

        // Start the pack-completion worker
        PackCompletionWorker.runOnce(this)

        // Refresh mdeSettings from server (non-blocking)
        scope.launch { mdeSettingsRepository.refresh() }

        // Load warehouse list for the location picker
        scope.launch { warehouseRepository.refresh() }

        // Fetch FCM token, store it locally and register it with the server
        // (the default FirebaseApp comes from the string resources; without FirebaseInitProvider it is made here)
        FirebaseApp.initializeApp(this)
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                Log.w(TAG, "FCM token fetch failed: ${task.exception?.message}")
                return@addOnCompleteListener
            }
            // A null token stores nothing and sends nothing.
            val token = task.result ?: return@addOnCompleteListener
            // Persist locally first
            val prefs = applicationContext.getSharedPreferences(WmsFCMService.PREFS, MODE_PRIVATE)
            prefs.edit().putString(WmsFCMService.KEY_TOKEN, token).apply()
            // Register with the server; on failure mark the token for a later upload
            scope.launch {
                try {
                    val resp = api.registerFcmToken(FcmTokenRequest(fcmToken = token))
                    if (resp.isSuccessful) {
                        // A success clears a flag left set by an earlier failed attempt.
                        prefs.edit().putBoolean(WmsFCMService.KEY_NEEDS_UPLOAD, false).apply()
                    } else {
                        prefs.edit().putBoolean(WmsFCMService.KEY_NEEDS_UPLOAD, true).apply()
                    }
                } catch (e: Throwable) {
                    // Any thrown error, including network failures, only sets the upload flag and
                    // is not rethrown.
                    prefs.edit().putBoolean(WmsFCMService.KEY_NEEDS_UPLOAD, true).apply()
                }
            }
        }
    }

    /**
     * WorkManager builds workers through the Hilt factory, so injected worker constructors get
     * their dependencies.
     */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder()
            .setWorkerFactory(workerFactory)
            .setMinimumLoggingLevel(android.util.Log.INFO)
            .build()
}
