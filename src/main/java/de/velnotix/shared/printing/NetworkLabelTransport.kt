package de.velnotix.shared.printing

import java.net.InetSocketAddress
import java.net.Socket

/**
 * TCP/IP transport for printers exposing a raw print service
 * (port 9100 by default).
 */
class NetworkLabelTransport(
    private val host: String,
    private val port: Int = 9100,
    private val connectTimeoutMs: Int = 5_000
) : LabelTransport {

    override suspend fun send(bytes: ByteArray): Result<Unit> = runCatching {
        // use closes the socket on success or failure; each call opens a new connection.
        Socket().use { socket ->
            socket.connect(InetSocketAddress(host, port), connectTimeoutMs)
            val out = socket.getOutputStream()
            out.write(bytes)
            // Flush before close; any connect or write error becomes a failed Result.
            out.flush()
        }
    }
}
