/*
 * StandInPrinter: a stand-in for a network label printer (raw TCP, as on port 9100), which is a device and can't be
 * had here. It listens on this machine only and keeps every job it receives (the bytes of one connection), so a run
 * can read the ZPL that arrived.
 *
 * Use: val printer = StandInPrinter.start(0); ... printer.port ... printer.jobs ... printer.stop()
 */
package de.velnotix.stubs.printer

import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

class StandInPrinter private constructor(private val socket: ServerSocket) {
    /** One entry per connection: everything the client wrote before it closed. */
    val jobs: MutableList<ByteArray> = CopyOnWriteArrayList()
    val port: Int get() = socket.localPort

    /** The jobs as text (ZPL is ASCII). */
    fun texts(): List<String> = jobs.map { String(it, Charsets.ISO_8859_1) }

    /** Waits up to timeoutMs for at least n jobs. */
    fun awaitJobs(n: Int, timeoutMs: Long = 5000): List<String> {
        val end = System.currentTimeMillis() + timeoutMs
        while (jobs.size < n && System.currentTimeMillis() < end) Thread.sleep(20)
        return texts()
    }

    fun stop() = socket.close()

    companion object {
        fun start(port: Int = 0): StandInPrinter {
            val printer = StandInPrinter(ServerSocket(port, 50, InetAddress.getLoopbackAddress()))
            thread(isDaemon = true, name = "stand-in-printer") {
                while (!printer.socket.isClosed) {
                    val client = runCatching { printer.socket.accept() }.getOrNull() ?: break
                    thread(isDaemon = true) { client.use { printer.jobs += it.getInputStream().readBytes() } }
                }
            }
            return printer
        }
    }
}
