package com.velnotix.wms.di

import com.velnotix.wms.data.printer.MdePrintJobSink
import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import de.velnotix.shared.bisprint.PrintJobSink

/** The relay prints through the device's configured label printer. */
@Module
@InstallIn(SingletonComponent::class)
abstract class BisprintModule {

    @Binds
    abstract fun bindPrintJobSink(impl: MdePrintJobSink): PrintJobSink
}
