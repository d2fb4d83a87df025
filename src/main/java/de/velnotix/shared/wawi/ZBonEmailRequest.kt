package de.velnotix.shared.wawi

/**
 * Request body für den Z-Bon-Mailversand.
 *
 *  - `to`        : Liste von Empfänger-E-Mail-Adressen
 *  - `subject`   : Mail-Betreff
 *  - `body`      : Mail-Text
 *  - `pdfBase64` : Base64-enkodiertes PDF des Z-Bons
 *  - `filename`  : Dateiname für den Anhang
 */
data class ZBonEmailRequest(
    val to: List<String>,
    val subject: String,
    val body: String,
    val pdfBase64: String,
    val filename: String,
)
