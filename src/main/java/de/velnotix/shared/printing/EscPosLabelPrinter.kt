package de.velnotix.shared.printing

/** Bequemer Wrapper: ESC/POS über das Netzwerk an einen Thermodrucker senden. */
class EscPosLabelPrinter(
    host: String,
    port: Int = 9100,
    connectTimeoutMs: Int = 5_000,
) : LabelPrintService by TransportLabelPrinter(
    EscPosLabelEncoder(),
    NetworkLabelTransport(host, port, connectTimeoutMs),
)
