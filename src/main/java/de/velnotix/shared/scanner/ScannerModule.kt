package de.velnotix.shared.scanner

import dagger.Binds
import dagger.Module
import javax.inject.Singleton

/**
 * Scanner Module (Dependency Injection)
 * Bindet BarcodeScanner Interface an BluetoothScannerImpl
 */
@Module
abstract class ScannerModule {
    @Binds
    @Singleton
    abstract fun bindBarcodeScanner(
        impl: BluetoothScannerImpl
    ): BarcodeScanner
}
