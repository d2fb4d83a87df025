/*
 * Exercises LabelPrintViewModel and the print-job relay under Robolectric against the shared
 * StockStandIn server and a StandInPrinter that records every job it receives. The first test
 * drives a scan, a copy count and a print through the view model and checks the ZPL text that
 * arrives. It then points the view model at a port with no listener to reach the error path. The
 * second test pairs the device, pulls pending jobs into the local Room queue, lets the relay print
 * them and checks the server's job states. The server starts once per class, while each test
 * instance opens its own printer and stops it after the test.
 */
package com.velnotix.wms.ui.label

import android.app.Application
import com.velnotix.wms.data.DeviceInfoProvider
import com.velnotix.wms.data.DevicePairingRepository
import com.velnotix.wms.data.DeviceTokenStore
import com.velnotix.wms.data.printer.MdePrintJobSink
import com.velnotix.wms.di.DatabaseModule
import com.velnotix.wms.ui.StockStandIn
import de.velnotix.shared.bisprint.PrintJobRepository
import de.velnotix.stubs.printer.StandInPrinter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LabelPrintViewModelTest {
    companion object {
        @BeforeClass @JvmStatic fun start() = StockStandIn.startServer()
    }

    private val printer = StandInPrinter.start(0)

    @After fun stop() = printer.stop()

    @Test
    fun scannedArticleLabelReachesThePrinterAsZpl() {
        val env = StockStandIn()
        val vm = LabelPrintViewModel_Factory.newInstance(env.context, env.scanner, env.keys, env.api)
        vm.setTransport(PrinterTransport.NETWORK)
        vm.setPrinterHost("localhost")
        vm.setPrinterPort(printer.port)
        vm.setCopies(2)
        vm.onBarcodeScanned("4012345000073")
        // The label can only be printed once the scan has resolved an article, so the test waits
        // for that before calling printLabel.
        env.await(vm.uiState) { it.article != null }
        vm.printLabel()
        // The copy count of 2 set above appears in the success text and, further down, as the ZPL
        // quantity command ^PQ2.
        assertEquals("Etikett gedruckt (2×)", env.await(vm.uiState) { !it.printing && it.message != null }.message)

        val zpl = printer.awaitJobs(1).single()
        assertTrue(zpl, zpl.startsWith("^XA") && zpl.trimEnd().endsWith("^XZ"))
        assertTrue(zpl, zpl.contains("Versandkarton S 30x20x15") && zpl.contains("Art.-Nr.: VK-S"))
        assertTrue(zpl, zpl.contains("^FD4012345000073^FS") && zpl.contains("^PQ2"))

        // A printer that does not answer gives the code's error.
        vm.setPrinterPort(java.net.ServerSocket(0).use { it.localPort })
        vm.printLabel()
        val failed = env.await(vm.uiState) { !it.printing && it.message?.startsWith("Drucker:") == true }
        // messageIsError tells the failure text apart from the success message asserted before it.
        assertTrue(failed.messageIsError)
    }

    @Test
    fun relayPrintsPendingJobsAndAcknowledgesThem() = runBlocking {
        val env = StockStandIn()
        val tokenStore = DeviceTokenStore(env.context)
        // The device is paired through DevicePairingRepository before any relay call is made.
        DevicePairingRepository(env.api, env.tokens, tokenStore, DeviceInfoProvider(env.context)).registerDevice()
        LabelPrintViewModel_Factory.newInstance(env.context, env.scanner, env.keys, env.api).apply {
            setTransport(PrinterTransport.NETWORK); setPrinterHost("localhost"); setPrinterPort(printer.port)
        }
        val db = DatabaseModule.provideWmsDatabase(env.context)
        val relay = PrintJobRepository(env.context, DatabaseModule.providePrintJobDao(db), env.api, MdePrintJobSink(env.context))
        relay.setRelayEnabled(true)

        relay.pullPendingJobs()
        // The pull leaves two jobs pending locally, yet the map below expects all three server
        // jobs, pj3 included, to end as completed.
        assertEquals(2, relay.observePendingCount().first())
        relay.processQueue()
        assertEquals(0, relay.observePendingCount().first())
        // ^GFA, marks graphic field data in ZPL, so each relayed job carries an image rather than
        // only text fields.
        assertTrue(printer.awaitJobs(2).all { it.startsWith("^XA") && it.contains("^GFA,") })
        val states = synchronized(StockStandIn.server.state) { StockStandIn.server.state.printJobs.associate { it.id to it.status } }
        assertEquals(mapOf("pj1" to "completed", "pj2" to "completed", "pj3" to "completed"), states)
    }
}
