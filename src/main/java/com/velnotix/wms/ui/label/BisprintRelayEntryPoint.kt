package com.velnotix.wms.ui.label

import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import de.velnotix.shared.bisprint.PrintJobRepository

/** Hilt EntryPoint — Composable jak se dostane k PrintJobRepository za scénářem. */
@EntryPoint
@InstallIn(SingletonComponent::class)
interface BisprintRelayEntryPoint {
    /**
     * Resolved from SingletonComponent, so PrintJobRepository must be bound in that component.
     */
    fun printJobRepository(): PrintJobRepository
}
