package de.velnotix.shared.scanner

/**
 * Scanner Settings
 */
data class ScannerSettings(
    val scanBeepEnabled: Boolean = true,
    val vibrationEnabled: Boolean = true,
    val autoStopAfterScan: Boolean = true,
    val duplicateScanDelay: Long = 1000L,
    val scanPrefix: String = "",
    val scanSuffix: String = "",
    val supportedFormats: List<BarcodeFormat> = BarcodeFormat.DEFAULT_FORMATS
)
