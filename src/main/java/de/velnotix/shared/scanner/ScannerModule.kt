package de.velnotix.shared.scanner

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

/**
 * Scanner Module (Dependency Injection)
 * Bindet BarcodeScanner Interface an BluetoothScannerImpl
 */
@Module
@InstallIn(SingletonComponent::class)
abstract class ScannerModule {
    @Binds
    @Singleton
    abstract fun bindBarcodeScanner(
        impl: BluetoothScannerImpl
    ): BarcodeScanner
}
