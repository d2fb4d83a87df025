/*
 * Collects descriptive values for the device and the app from Build constants, the secure
 * ANDROID_ID setting and BuildConfig; the pairing request gets its fields from these methods.
 */
package com.velnotix.wms.data

import android.content.Context
import android.os.Build
import android.provider.Settings
import com.velnotix.wms.BuildConfig
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class DeviceInfoProvider @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    /**
     * Joins manufacturer and model with a slash and leaves them unchanged, unlike
     * defaultDeviceName, which uses a space and capitalises the manufacturer's first character.
     */
    fun deviceModel(): String =
        "${Build.MANUFACTURER}/${Build.MODEL}"

    /** Geräteidentität für das Pairing (ANDROID_ID), "unknown" falls nicht verfügbar. */
    fun androidId(): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            ?: "unknown"

    /** Vorgeschlagener Gerätename für den Pairing-Screen. */
    fun defaultDeviceName(): String =
        "${Build.MANUFACTURER.replaceFirstChar { it.titlecase() }} ${Build.MODEL}"

    fun osVersion(): String =
        "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})"

    fun appVersion(): String = BuildConfig.VERSION_NAME
}
