/*
 * Keeps the WaWi session in a SharedPreferences store that is encrypted when it can be opened:
 * access and refresh tokens with absolute expiry times, the provider that owns the session, a
 * cached user, a license list and a Fiskaly config. Each write stores the current epoch millis
 * plus a duration, and each validity check compares the clock with that stored value, so every
 * answer depends on the device clock. saveTokens and updateAccessToken emit on authRestored, and
 * authFailed fires when a caller invokes emitAuthFailed. The store is opened lazily on first use
 * of any accessor.
 */
package de.velnotix.shared.wawi

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Manages WaWi-issued tokens (access + refresh) and provider state.
 * Stored in encrypted SharedPreferences.
 */
@Singleton
class WaWiTokenManager @Inject constructor(
    @ApplicationContext private val context: Context,
    private val gson: Gson
) {

    /**
     * With no replay and one extra buffer slot, tryEmit never suspends, but collectors that are
     * not subscribed when it fires miss the signal, and a second emit before a slow collector
     * drains the slot is dropped.
     */
    private val _authFailed = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val authFailed: SharedFlow<Unit> = _authFailed.asSharedFlow()

    /**
     * Same delivery rules as authFailed; it signals that fresh tokens were written.
     */
    private val _authRestored = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val authRestored: SharedFlow<Unit> = _authRestored.asSharedFlow()

    /**
     * The Boolean from tryEmit is ignored, so a dropped signal goes unnoticed here.
     */
    fun emitAuthFailed() {
        _authFailed.tryEmit(Unit)
    }

    /**
     * Encrypted prefs; on failure the stored data is deleted and creation retried,
     * falling back to plain private prefs if that fails too.
     */
    private val prefs: SharedPreferences by lazy {
        // The Keystore and file work runs on the first thread that touches prefs, so that first
        // call may block; lazy's default synchronization creates the store once.
        try {
            val masterKey = MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            // SIV encrypts key names deterministically, so the same plain key always maps to the
            // same stored entry and lookups by name keep working.
            EncryptedSharedPreferences.create(
                context,
                PREFS_NAME,
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        } catch (e: Exception) {
            Log.e(TAG, "Failed to create encrypted prefs — clearing corrupt data and retrying", e)
            try {
                // Deleting the file drops every token, the user, the licenses and the Fiskaly
                // config, so after a corrupt store the app sees no valid session.
                context.deleteSharedPreferences(PREFS_NAME)
                val retryMasterKey = MasterKey.Builder(context)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build()
                EncryptedSharedPreferences.create(
                    context,
                    PREFS_NAME,
                    retryMasterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                )
            } catch (retryException: Exception) {
                Log.e(TAG, "Encrypted prefs retry also failed — tokens will not be persisted", retryException)
                // Falls back to an unencrypted private file under the same name, so callers keep
                // the same API.
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            }
        }
    }

    fun saveTokens(accessToken: String, refreshToken: String, expiresInSeconds: Long) {
        val now = System.currentTimeMillis()
        // Example: expiresInSeconds = 3600 gives accessExpiry = now + 3,600,000 ms.
        val accessExpiry = expiresInSeconds * 1000 + now
        // The refresh window is not taken from the server: it is 2,592,000,000 ms (30 days) from
        // this save, whatever the server allows.
        val refreshExpiry = REFRESH_TOKEN_VALIDITY_MS + now
        // All five values go in one editor, so readers never see new tokens with an old expiry;
        // apply() updates memory at once and writes to disk in the background.
        prefs.edit()
            .putString(KEY_ACCESS_TOKEN, accessToken)
            .putString(KEY_REFRESH_TOKEN, refreshToken)
            .putLong(KEY_TOKEN_EXPIRY, accessExpiry)
            .putLong(KEY_REFRESH_EXPIRY, refreshExpiry)
            .putString(KEY_AUTH_PROVIDER, AuthProvider.WAWI.name)
            .apply()
        // Fires after apply(), so a collector that reads the tokens on this signal already sees
        // the new values.
        _authRestored.tryEmit(Unit)
        Log.d(TAG, "WaWi tokens saved. Access expires in ${expiresInSeconds}s")
    }

    /**
     * The refresh token, its expiry and the provider are left as they are, so the 30-day window
     * still counts from the last saveTokens.
     */
    fun updateAccessToken(accessToken: String, expiresInSeconds: Long) {
        val expiry = System.currentTimeMillis() + expiresInSeconds * 1000
        prefs.edit()
            .putString(KEY_ACCESS_TOKEN, accessToken)
            .putLong(KEY_TOKEN_EXPIRY, expiry)
            .apply()
        _authRestored.tryEmit(Unit)
        Log.d(TAG, "WaWi access token updated")
    }

    fun getAccessToken(): String? = prefs.getString(KEY_ACCESS_TOKEN, null)

    fun getRefreshToken(): String? = prefs.getString(KEY_REFRESH_TOKEN, null)

    /**
     * True if the access token will expire within the buffer period (5 min).
     */
    fun isAccessTokenExpired(): Boolean {
        // A missing expiry reads as 0, so having no token counts as expired.
        val expiry = prefs.getLong(KEY_TOKEN_EXPIRY, 0)
        // Example: with expiry = now + 4 min, now + 5 min >= expiry holds, so a token with four
        // minutes left is already reported as expired.
        return System.currentTimeMillis() + EXPIRY_BUFFER_MS >= expiry
    }

    /**
     * True if we have a refresh token and it has not expired.
     */
    fun hasValidRefreshToken(): Boolean {
        val token = getRefreshToken()
        val expiry = prefs.getLong(KEY_REFRESH_EXPIRY, 0)
        // A token without a stored expiry fails here, because the default of 0 is never in the
        // future.
        return token != null && System.currentTimeMillis() < expiry
    }

    /**
     * True if an access token exists and the refresh token is still valid.
     */
    fun hasValidTokens(): Boolean {
        // Access token expiry is not checked, so an expired access token still counts as valid
        // while the refresh window is open.
        return getAccessToken() != null && hasValidRefreshToken()
    }

    /**
     * True if we can attempt an offline login (refresh token valid + cached user).
     */
    fun canLoginOffline(): Boolean {
        // A cached user that cannot be parsed returns null, which makes this false.
        return hasValidRefreshToken() && getCachedUser() != null
    }

    /**
     * Clears all tokens and cached data. Call on logout.
     */
    fun clearTokens() {
        // The Fiskaly config and the license schema marker are not removed and outlive logout; the
        // marker alone has no effect, because the schema check also needs licenses to be present.
        prefs.edit()
            .remove(KEY_ACCESS_TOKEN)
            .remove(KEY_REFRESH_TOKEN)
            .remove(KEY_TOKEN_EXPIRY)
            .remove(KEY_REFRESH_EXPIRY)
            .remove(KEY_USER)
            .remove(KEY_LICENSES)
            .remove(KEY_LICENSES_CACHED_AT)
            .remove(KEY_AUTH_PROVIDER)
            .apply()
        Log.d(TAG, "All WaWi tokens and cache cleared")
    }

    /** Determine which auth provider owns the current session. */
    fun getAuthProvider(): AuthProvider {
        // A stored name that matches no constant makes valueOf throw, which maps to NONE.
        val raw = prefs.getString(KEY_AUTH_PROVIDER, null)
        return try {
            if (raw != null) AuthProvider.valueOf(raw) else AuthProvider.NONE
        } catch (_: Exception) { AuthProvider.NONE }
    }

    /** Remember which provider owns the active session. Allowed: FIREBASE, WAWI, NONE. */
    fun setAuthProvider(provider: AuthProvider) {
        // Passing NONE stores the string "NONE" instead of removing the key, and it does not touch
        // the tokens.
        prefs.edit().putString(KEY_AUTH_PROVIDER, provider.name).apply()
    }

    /** True when WaWi is the auth provider. */
    fun isUsingWaWiAuth(): Boolean = getAuthProvider() == AuthProvider.WAWI

    fun saveUser(user: WaWiUser) {
        try {
            val json = gson.toJson(user)
            prefs.edit().putString(KEY_USER, json).apply()
            Log.d(TAG, "User cached: ${user.email}")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save user", e)
        }
    }

    fun getCachedUser(): WaWiUser? {
        return try {
            val json = prefs.getString(KEY_USER, null) ?: return null
            gson.fromJson(json, WaWiUser::class.java)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to parse cached user", e)
            null
        }
    }
    // ── Licenses ──

    /**
     * Cache licenses with a Schema 2 marker.
     *
     * Older caches lack the schema marker; marking here lets
     * [isLicenseCacheStale] force a refetch for caches written before it.
     */
    fun saveLicenses(licenses: List<WaWiLicense>) {
        try {
            // The list, its timestamp and the schema marker are written together, so a fresh list
            // is never paired with an old timestamp.
            prefs.edit()
                .putString(KEY_LICENSES, gson.toJson(licenses))
                .putLong(KEY_LICENSES_CACHED_AT, System.currentTimeMillis())
                .putInt(KEY_LICENSES_SCHEMA, LICENSE_CACHE_SCHEMA)
                .apply()
            Log.d(TAG, "Licenses cached: ${licenses.size} items (Schema $LICENSE_CACHE_SCHEMA)")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save licenses", e)
        }
    }

    /** True if the cache was written under an older schema and must be invalidated. */
    fun isLicenseCacheSchemaOutdated(): Boolean {
        val hasCache = prefs.getString(KEY_LICENSES, null) != null
        // Caches written before the marker have no key and read as 1, which is below the current
        // schema.
        val schema = prefs.getInt(KEY_LICENSES_SCHEMA, 1)
        return hasCache && schema < LICENSE_CACHE_SCHEMA
    }

    fun getCachedLicenses(): List<WaWiLicense> {
        return try {
            val json = prefs.getString(KEY_LICENSES, null) ?: return emptyList()
            val type = object : TypeToken<List<WaWiLicense>>() {}.type
            // The TypeToken keeps the element type, so Gson builds WaWiLicense objects instead of
            // maps; a stored JSON null gives null, which becomes an empty list.
            gson.fromJson<List<WaWiLicense>>(json, type) ?: emptyList()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to parse cached licenses", e)
            emptyList()
        }
    }

    /** Epoch millis when licenses were last fetched. 0 = never. */
    fun getLicensesCachedAt(): Long {
        return prefs.getLong(KEY_LICENSES_CACHED_AT, 0)
    }

    /**
     * True if the cache is older than [maxAgeMs] OR was written under an
     * outdated cache schema. Caller should refetch before trusting licenses.
     */
    fun isLicenseCacheStale(maxAgeMs: Long): Boolean {
        // The schema check runs first, so an outdated cache is stale even if it was just written.
        if (isLicenseCacheSchemaOutdated()) return true
        val cachedAt = getLicensesCachedAt()
        // No timestamp (0) means the licenses were never fetched.
        if (cachedAt <= 0) return true
        // Example: maxAgeMs = 3,600,000 and a cache exactly one hour old gives true because of >=.
        // A clock set back gives a negative age, which reads as fresh.
        return (System.currentTimeMillis() - cachedAt) >= maxAgeMs
    }

    /**
     * Returns licenses that authorize POS functionality.
     *
     * Accepted statuses are `active` and `trial`.
     */
    fun getActivePosLicenses(): List<WaWiLicense> {
        // Matching is exact and case-sensitive, so "Active" or "POS" are excluded.
        return getCachedLicenses().filter { license ->
            license.productType == "pos" && (license.status == "active" || license.status == "trial")
        }
    }

    // ── Fiskaly Config ──

    fun saveFiskalyConfig(config: WaWiFiskalyConfigResponse) {
        try {
            val json = gson.toJson(config)
            // The cache lives one hour from the save.
            val expiry = System.currentTimeMillis() + FISKALY_CACHE_DURATION_MS
            prefs.edit()
                .putString(KEY_FISKALY_CONFIG, json)
                .putLong(KEY_FISKALY_CONFIG_EXPIRY, expiry)
                .apply()
            Log.d(TAG, "Fiskaly config cached (${config.environment})")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save Fiskaly config", e)
        }
    }

    fun getCachedFiskalyConfig(): WaWiFiskalyConfigResponse? {
        return try {
            val expiry = prefs.getLong(KEY_FISKALY_CONFIG_EXPIRY, 0)
            // Expired data is not removed, only ignored, and the expiry is checked before any
            // parsing.
            if (System.currentTimeMillis() >= expiry) {
                Log.d(TAG, "Fiskaly config cache expired")
                return null
            }
            val json = prefs.getString(KEY_FISKALY_CONFIG, null) ?: return null
            gson.fromJson(json, WaWiFiskalyConfigResponse::class.java)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to parse cached Fiskaly config", e)
            null
        }
    }

    fun hasFiskalyConfigCache(): Boolean {
        val expiry = prefs.getLong(KEY_FISKALY_CONFIG_EXPIRY, 0)
        // This checks presence without parsing, so it can be true while getCachedFiskalyConfig
        // returns null for malformed JSON.
        return System.currentTimeMillis() < expiry &&
                prefs.getString(KEY_FISKALY_CONFIG, null) != null
    }

    fun clearFiskalyConfigCache() {
        prefs.edit()
            .remove(KEY_FISKALY_CONFIG)
            .remove(KEY_FISKALY_CONFIG_EXPIRY)
            .apply()
        Log.d(TAG, "Fiskaly config cache cleared")
    }

    /**
     * Constants are stored by name, so renaming one makes old stored values read back as NONE.
     */
    enum class AuthProvider {
        FIREBASE,
        WAWI,
        NONE
    }

    companion object {
        /**
         * 300,000 ms is the five-minute early-expiry buffer used by isAccessTokenExpired.
         */
        private const val EXPIRY_BUFFER_MS = 300000L
        private const val FISKALY_CACHE_DURATION_MS = 3600000L
        private const val KEY_ACCESS_TOKEN = "wawi_access_token"
        private const val KEY_AUTH_PROVIDER = "auth_provider"
        private const val KEY_FISKALY_CONFIG = "wawi_cached_fiskaly_config"
        private const val KEY_FISKALY_CONFIG_EXPIRY = "wawi_fiskaly_config_expiry"
        private const val KEY_LICENSES = "wawi_cached_licenses"
        private const val KEY_LICENSES_CACHED_AT = "wawi_licenses_cached_at"
        private const val KEY_LICENSES_SCHEMA = "wawi_licenses_schema"
        private const val KEY_REFRESH_EXPIRY = "wawi_refresh_token_expiry"
        private const val KEY_REFRESH_TOKEN = "wawi_refresh_token"
        private const val KEY_TOKEN_EXPIRY = "wawi_token_expiry"
        private const val KEY_USER = "wawi_cached_user"
        /**
         * Raising this makes every existing license cache count as outdated until saveLicenses
         * runs again.
         */
        private const val LICENSE_CACHE_SCHEMA = 2
        private const val PREFS_NAME = "wawi_auth_prefs"
        private const val REFRESH_TOKEN_VALIDITY_MS = 2592000000L
        private const val TAG = "WaWiTokenManager"
    }
}
