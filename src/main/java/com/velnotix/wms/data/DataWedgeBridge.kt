/*
 * Receives barcode scans as broadcast intents and passes each non-blank payload to the collector.
 * On start it also sends profile settings to the scanning service so that scans reach this app as
 * those intents. start() registers the receiver before it sends the configuration, so the
 * service's replies to those commands come back through the same receiver and are logged. The
 * registered flag pairs start() with stop(), so repeated calls to either do nothing until the
 * other one runs.
 */
package com.velnotix.wms.data

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Konfiguriert DataWedge so, dass Barcode-Scans unserer App als
 * Broadcast-Intent (Action [SCAN_ACTION], Extra [DW_DATA_STRING]) statt als
 * Tastatureingabe geliefert werden, und reicht diese Scans an den
 * [ScannerKeyEventCollector] weiter.
 */
@Singleton
class DataWedgeBridge @Inject constructor(
    @ApplicationContext private val context: Context,
    private val collector: ScannerKeyEventCollector,
) {

    /**
     * These action strings and bundle keys make up the intent protocol with the scanning service;
     * SCAN_ACTION is used both in the receiver filter and as the profile's intent_action, so the
     * two must stay identical or scans will never reach the receiver.
     */
    companion object {
        const val SCAN_ACTION = "com.velnotix.wms.SCAN"
        const val PROFILE_NAME = "VelnoTixLager"
        const val API_ACTION = "com.symbol.datawedge.api.ACTION"
        const val RESULT_ACTION = "com.symbol.datawedge.api.RESULT_ACTION"
        const val EXTRA_SET_CONFIG = "com.symbol.datawedge.api.SET_CONFIG"
        const val EXTRA_SCANNER_INPUT = "com.symbol.datawedge.api.SCANNER_INPUT_PLUGIN"
        const val EXTRA_SEND_RESULT = "SEND_RESULT"
        const val DW_COMMAND = "COMMAND"
        const val DW_RESULT = "RESULT"
        const val DW_RESULT_INFO = "RESULT_INFO"
        const val DW_DATA_STRING = "com.symbol.datawedge.data_string"
        const val DW_PROFILE_NAME = "PROFILE_NAME"
        const val DW_PROFILE_ENABLED = "PROFILE_ENABLED"
        const val DW_CONFIG_MODE = "CONFIG_MODE"
        const val DW_APP_LIST = "APP_LIST"
        const val DW_PACKAGE_NAME = "PACKAGE_NAME"
        const val DW_ACTIVITY_LIST = "ACTIVITY_LIST"
        const val DW_PLUGIN_CONFIG = "PLUGIN_CONFIG"
        const val DW_PLUGIN_NAME = "PLUGIN_NAME"
        const val DW_RESET_CONFIG = "RESET_CONFIG"
        const val DW_PARAM_LIST = "PARAM_LIST"
        private const val TAG = "DataWedgeBridge"

        /**
         * RESULT_CODEs, die DataWedge mit "FAILURE" meldet, die aber harmlos sind
         * und deshalb nicht als Warnung geloggt werden.
         */
        private val BENIGN_RESULT_CODES = setOf(
            "SCANNER_ALREADY_ENABLED",
            "PROFILE_ALREADY_EXISTS",
        )
    }

    /**
     * Handles two kinds of broadcast on one receiver: scan payloads, and the service's replies to
     * commands sent by sendAction; any other action is ignored.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context?, intent: Intent?) {
            when (intent?.action) {
                SCAN_ACTION -> {
                    val data = intent.getStringExtra(DW_DATA_STRING)
                    // A null or blank payload is dropped, so the collector only ever receives
                    // non-empty scan text.
                    if (!data.isNullOrBlank()) {
                        Log.d(TAG, "DataWedge scan: $data")
                        collector.submitExternalScan(data)
                    }
                }
                RESULT_ACTION -> {
                    val command = intent.getStringExtra(DW_COMMAND) ?: "?"
                    val result = intent.getStringExtra(DW_RESULT) ?: "?"
                    val info = intent.getBundleExtra(DW_RESULT_INFO)
                    val resultCode = info?.getString("RESULT_CODE")
                    // When RESULT_INFO is missing, resultCode is null, which is not in the benign
                    // set, so such a FAILURE is still logged as a warning with the detail text
                    // "ohne Angabe".
                    if (result == "FAILURE" && resultCode !in BENIGN_RESULT_CODES) {
                        // DataWedge lehnte einen Befehl ab — alle Einträge der RESULT_INFO mitloggen.
                        val detail = info?.keySet()?.joinToString { "$it=${info.get(it)}" }
                            ?: "ohne Angabe"
                        Log.w(TAG, "DataWedge lehnte $command ab: $detail")
                    } else {
                        // Successful results and failures with a benign code are only logged at
                        // debug level.
                        Log.d(TAG, "DataWedge result: $command → $result")
                    }
                }
            }
        }
    }

    /**
     * Tracks whether the receiver is currently registered; it is read and written only by start()
     * and stop().
     */
    private var registered = false

    /** Idempotent: Receiver anmelden + Profil-Konfiguration anstoßen. */
    fun start() {
        // A second call to start() returns here, so the profile is not sent again until stop() has
        // run.
        if (registered) return
        registered = true
        val filter = IntentFilter().apply {
            addAction(SCAN_ACTION)
            addAction(RESULT_ACTION)
            addCategory(Intent.CATEGORY_DEFAULT)
        }
        // From API 33 onward a runtime receiver has to declare whether it is exported; it is
        // exported here because the scan and result broadcasts come from another app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            context.registerReceiver(receiver, filter)
        }
        // Configuration runs after registration, so the RESULT_ACTION replies requested through
        // SEND_RESULT arrive at the receiver.
        configureProfile()
    }

    fun stop() {
        if (!registered) return
        // Any exception from unregistering is swallowed, and the flag is reset in every case, so a
        // later start() registers again.
        runCatching { context.unregisterReceiver(receiver) }
        registered = false
    }

    /**
     * Sends two commands in a fixed order: first the full profile, then the command that enables
     * the scanner input plugin.
     */
    private fun configureProfile() {
        // Schritt 1: Profil für unsere App anlegen bzw. überschreiben.
        sendAction(
            EXTRA_SET_CONFIG to Bundle().apply {
                putString(DW_PROFILE_NAME, PROFILE_NAME)
                putString(DW_PROFILE_ENABLED, "true")
                putString(DW_CONFIG_MODE, "OVERWRITE")
                putParcelableArray(
                    DW_APP_LIST,
                    arrayOf(
                        Bundle().apply {
                            // Binds the profile to this app's package, and the "*" activity entry
                            // applies it to every activity of the app.
                            putString(DW_PACKAGE_NAME, context.packageName)
                            putStringArray(DW_ACTIVITY_LIST, arrayOf("*"))
                        },
                    ),
                )
                putParcelableArrayList(
                    DW_PLUGIN_CONFIG,
                    arrayListOf(
                        // Benötigte 1D/2D-Symbologien im Barcode-Decoder aktivieren.
                        Bundle().apply {
                            putString(DW_PLUGIN_NAME, "BARCODE")
                            putString(DW_RESET_CONFIG, "true")
                            putBundle(
                                DW_PARAM_LIST,
                                Bundle().apply {
                                    putString("scanner_selection", "auto")
                                    putString("scanner_input_enabled", "true")
                                    putString("decoder_ean13", "true")
                                    putString("decoder_ean8", "true")
                                    putString("decoder_code128", "true")
                                    putString("decoder_code39", "true")
                                    putString("decoder_qrcode", "true")
                                    putString("decoder_dmx", "true")
                                    putString("decoder_upca", "true")
                                    putString("decoder_upce0", "true")
                                },
                            )
                        },
                        Bundle().apply {
                            putString(DW_PLUGIN_NAME, "INTENT")
                            putString(DW_RESET_CONFIG, "true")
                            putBundle(
                                DW_PARAM_LIST,
                                Bundle().apply {
                                    putString("intent_output_enabled", "true")
                                    putString("intent_action", SCAN_ACTION)
                                    putString("intent_delivery", "2") // Broadcast
                                },
                            )
                        },
                        Bundle().apply {
                            // With keystroke output turned off, the intent plugin is the profile's
                            // only way of delivering scans.
                            putString(DW_PLUGIN_NAME, "KEYSTROKE")
                            putString(DW_RESET_CONFIG, "true")
                            putBundle(
                                DW_PARAM_LIST,
                                Bundle().apply { putString("keystroke_output_enabled", "false") },
                            )
                        },
                    ),
                )
            },
        )
        // Schritt 2: Scanner-Input-Plugin aktivieren.
        sendAction(EXTRA_SCANNER_INPUT to "ENABLE_PLUGIN")
    }

    /**
     * Wraps one key/value pair in an API intent; only String and Bundle values are added as
     * extras, so any other value type sends the intent without that payload.
     */
    private fun sendAction(pair: Pair<String, Any>) {
        val intent = Intent(API_ACTION).apply {
            when (val v = pair.second) {
                is String -> putExtra(pair.first, v)
                is Bundle -> putExtra(pair.first, v)
            }
            // Asks the service to answer with a RESULT_ACTION broadcast, which the receiver turns
            // into the log lines above.
            putExtra(EXTRA_SEND_RESULT, "true")
        }
        // A failed broadcast is only logged, so start() still finishes and the receiver stays
        // registered.
        runCatching { context.sendBroadcast(intent) }
            .onFailure { Log.w(TAG, "DataWedge broadcast failed (${pair.first}): ${it.message}") }
    }
}
