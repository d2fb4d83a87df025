package com.velnotix.wms.ui.settings

import com.velnotix.wms.data.MdeSettingsRepository
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

/** Lets the settings screen reach the tenant MDE settings. */
@EntryPoint
@InstallIn(SingletonComponent::class)
interface SettingsEntryPoint {
    fun mdeSettingsRepository(): MdeSettingsRepository
}
