/*
 * Stores device credentials per tenant in encrypted shared preferences, using two entries for each
 * tenant id: the device token under "token_" plus the id, and the POS device id under "id_" plus
 * the id. saveToken writes both entries in one editor and clearToken removes both in one editor,
 * so the pair is stored or removed together. The getters read each entry on its own and return
 * null when it is absent.
 */
package com.velnotix.wms.data

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Speichert den Geräte-Token pro Tenant verschlüsselt in EncryptedSharedPreferences.
 * Ein Gerät kann pro Tenant genau einen Token haben.
 */
@Singleton
class DeviceTokenStore @Inject constructor(
    @ApplicationContext context: Context
) {
    companion object {
        private const val PREFS_NAME = "wms_device_tokens"
    }

    /**
     * Built once per instance with AES-256-GCM; the encrypted preferences below use this key to
     * protect both key names and values.
     */
    private val masterKey = MasterKey.Builder(context)
        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
        .build()

    private val prefs: SharedPreferences = EncryptedSharedPreferences.create(
        context,
        PREFS_NAME,
        masterKey,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )

    fun getToken(tenantId: String): String? =
        prefs.getString(keyFor(tenantId), null)

    /**
     * Overwrites any earlier pair for the same tenant; apply() updates the in-memory values at
     * once and writes to disk in the background.
     */
    fun saveToken(tenantId: String, deviceToken: String, posDeviceId: String) {
        prefs.edit()
            .putString(keyFor(tenantId), deviceToken)
            .putString(idKeyFor(tenantId), posDeviceId)
            .apply()
    }

    fun getPosDeviceId(tenantId: String): String? =
        prefs.getString(idKeyFor(tenantId), null)

    fun clearToken(tenantId: String) {
        prefs.edit()
            .remove(keyFor(tenantId))
            .remove(idKeyFor(tenantId))
            .apply()
    }

    private fun keyFor(tenantId: String) = "token_$tenantId"
    private fun idKeyFor(tenantId: String) = "id_$tenantId"
}
