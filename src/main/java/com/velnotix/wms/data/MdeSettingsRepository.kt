/*
 * Keeps one MdeSettings value in a StateFlow, seeded from SharedPreferences when the singleton is
 * built, so observers get the last stored settings before any network call. refresh() asks the
 * backend for the "mde" tenant settings, reads each known key with a type check and a default,
 * stores the result, then publishes it. The defaults in parsing and in loadFromPrefs match (true,
 * 2, 10, "", false), so a missing key gives the same value online or offline. A failed call leaves
 * both the flow and the stored values unchanged.
 */
package com.velnotix.wms.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import de.velnotix.shared.wawi.WaWiApiService
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Cached load of [MdeSettings] from the tenant settings of the WaWi backend.
 *
 * Persists settings to SharedPreferences for offline access.
 */
@Singleton
class MdeSettingsRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    private val api: WaWiApiService,
) {

    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Property initializers run in order; loadFromPrefs reads prefs, so this line must stay below
     * the prefs field.
     */
    private val _settings = MutableStateFlow(loadFromPrefs())
    val settings: StateFlow<MdeSettings> = _settings.asStateFlow()

    /**
     * Fetch the latest settings from the WaWi backend and update the cached value.
     * Safe to call when offline — failures are logged and cached values are kept.
     * Returns true if a successful network response was obtained.
     */
    suspend fun refresh(): Boolean {
        return try {
            val response = api.getTenantSettings("mde")
            if (!response.isSuccessful) {
                Log.w(TAG, "refresh: HTTP ${response.code()}")
                // A non-success HTTP code returns false before parsing, so the cached value and
                // the flow stay as they were.
                return false
            }
            // A null body or missing map yields all defaults, which then overwrite the stored
            // values. A wrongly typed entry falls back too: "mhdYearsPast" sent as "3" gives 2,
            // while 3.7 as a Number truncates to 3.
            val raw: Map<String, Any?> = response.body()?.settings ?: emptyMap()
            val parsed = MdeSettings(
                suppressSoftKeyboard         = raw["suppressSoftKeyboard"] as? Boolean ?: true,
                mhdYearsPast                 = (raw["mhdYearsPast"]      as? Number)?.toInt() ?: 2,
                mhdYearsForward              = (raw["mhdYearsForward"]    as? Number)?.toInt() ?: 10,
                defaultStorageLocationCode   = raw["defaultStorageLocationCode"] as? String ?: "",
                capturePurchasePriceOnReceipt = raw["capturePurchasePriceOnReceipt"] as? Boolean ?: false,
            )
            // Stored first, then published; apply() writes to disk asynchronously.
            persist(parsed)
            _settings.value = parsed
            true
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation is not reported as a failed refresh.
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "refresh failed: ${e.message}")
            false
        }
    }

    // ── Private helpers ────────────────────────────────────────────────────────

    private fun persist(s: MdeSettings) {
        prefs.edit()
            .putBoolean(KEY_SUPPRESS_KB,            s.suppressSoftKeyboard)
            .putInt(KEY_YEARS_PAST,                 s.mhdYearsPast)
            .putInt(KEY_YEARS_FWD,                  s.mhdYearsForward)
            .putString(KEY_DEFAULT_LOC,             s.defaultStorageLocationCode)
            .putBoolean(KEY_CAPTURE_PRICE,          s.capturePurchasePriceOnReceipt)
            .apply()
    }

    private fun loadFromPrefs() = MdeSettings(
        suppressSoftKeyboard          = prefs.getBoolean(KEY_SUPPRESS_KB, true),
        mhdYearsPast                  = prefs.getInt(KEY_YEARS_PAST, 2),
        mhdYearsForward               = prefs.getInt(KEY_YEARS_FWD, 10),
        defaultStorageLocationCode    = prefs.getString(KEY_DEFAULT_LOC, "") ?: "",
        capturePurchasePriceOnReceipt = prefs.getBoolean(KEY_CAPTURE_PRICE, false),
    )

    /**
     * Changing a key string orphans the stored value, and the next start falls back to its
     * default.
     */
    companion object {
        private const val TAG          = "MdeSettings"
        private const val PREFS        = "mde_settings"
        private const val KEY_SUPPRESS_KB    = "suppressSoftKeyboard"
        private const val KEY_YEARS_PAST     = "mhdYearsPast"
        private const val KEY_YEARS_FWD      = "mhdYearsForward"
        private const val KEY_DEFAULT_LOC    = "defaultStorageLocationCode"
        private const val KEY_CAPTURE_PRICE  = "capturePurchasePriceOnReceipt"
    }
}
