package de.velnotix.shared.scanner

/**
 * cross-platform barcode formats
 */
enum class BarcodeFormat(val displayName: String) {
    // one d formats
    EAN_13("EAN-13"),
    EAN_8("EAN-8"),
    CODE_39("Code 39"),
    CODE_128("Code 128"),

    // two d formats
    QR_CODE("QR Code"),
    DATA_MATRIX("Data Matrix"),
    PDF_417("PDF417"),

    // other formats
    UPC_A("UPC-A"),
    UPC_E("UPC-E"),
    /**
     * Codabar is in none of the preset lists below, so it is scanned only when requested
     * explicitly.
     */
    CODABAR("Codabar");

    /**
     * The preset lists overlap, e.g. EAN-13 and EAN-8 are in both default and retail.
     */
    companion object {
        /**
         * default formats
         */
        val DEFAULT_FORMATS: List<BarcodeFormat> = listOf(
            EAN_13, EAN_8, CODE_128, QR_CODE
        )

        /**
         * retail product formats
         */
        val RETAIL_FORMATS: List<BarcodeFormat> = listOf(
            EAN_13, EAN_8, UPC_A, UPC_E
        )

        /**
         * industrial/logistics formats
         */
        val INDUSTRIAL_FORMATS: List<BarcodeFormat> = listOf(
            CODE_39, CODE_128, DATA_MATRIX
        )
    }
}
