package de.velnotix.shared.printing

/**
 * Komfort-Fassade: [LabelPrintService], die ein [LabelDocument] über
 * [ZplLabelEncoder] nach ZPL-II übersetzt und über [NetworkLabelTransport]
 * roh an einen netzwerkgebundenen ZPL-Thermodrucker schickt.
 *
 * @param host Hostname/IP des ZPL-Druckers im Netzwerk.
 * @param port Rohdruckport (Standard 9100).
 * @param dotsPerMm Druckdichte, siehe [ZplLabelEncoder].
 * @param connectTimeoutMs Timeout des Verbindungsaufbaus in Millisekunden.
 */
class ZplLabelPrinter(
    host: String,
    port: Int = 9100,
    dotsPerMm: Int = 8,
    connectTimeoutMs: Int = 5_000,
) : LabelPrintService by TransportLabelPrinter(
    encoder = ZplLabelEncoder(dotsPerMm = dotsPerMm),
    transport = NetworkLabelTransport(host = host, port = port, connectTimeoutMs = connectTimeoutMs),
)
