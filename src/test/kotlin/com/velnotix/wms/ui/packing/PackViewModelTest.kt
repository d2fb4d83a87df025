/*
 * Builds PackViewModel through its generated factory from the app's own network module, Room DAO,
 * label printer and scanner classes. It then drives whole packing flows against a per-test
 * WaWiStubServer and StandInPrinter. A helper packs one fixed order up to the packaging step,
 * either with the juice line packed or with that line marked unavailable. The tests then check the
 * shipment, the partial-shipment question, the printed label and the order status on the server.
 * One test makes completions fail with 504 and lets a WorkManager worker finish the queued
 * completion once connectivity is reported.
 */
package com.velnotix.wms.ui.packing

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import com.google.gson.Gson
import com.velnotix.wms.data.DeviceTokenStore
import com.velnotix.wms.data.ScannerKeyEventCollector
import com.velnotix.wms.data.SoundFeedback
import com.velnotix.wms.data.WarehouseRepository
import com.velnotix.wms.data.printing.LabelPrinter
import com.velnotix.wms.di.DatabaseModule
import com.velnotix.wms.di.NetworkModule
import com.velnotix.wms.work.PackCompletionWorker
import de.velnotix.shared.scanner.BluetoothScannerImpl
import de.velnotix.shared.wawi.WaWiLoginRequest
import de.velnotix.shared.wawi.WaWiTokenManager
import de.velnotix.stubs.keystore.FakeAndroidKeyStore
import de.velnotix.stubs.printer.StandInPrinter
import de.velnotix.stubs.wawi.PackRoutes
import de.velnotix.stubs.wawi.WaWiStubServer
import java.time.Duration
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities

/** PackViewModel from its committed factory with the app's own dependencies, against the WaWi stand-in and a stand-in label printer. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PackViewModelTest {
    companion object {
        /**
         * The fake Android key store is installed once for the class, before any test builds token
         * storage.
         */
        @BeforeClass @JvmStatic fun installKeyStore() = FakeAndroidKeyStore.install()
    }

    // A fresh stand-in per test: several tests ship the same order.
    private lateinit var server: WaWiStubServer
    private lateinit var printer: StandInPrinter
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * The DAO is lazy and shared between the view model, the pending() check and the worker, so
     * all of them see the same queued completions.
     */
    private val dao by lazy { DatabaseModule.providePendingPackCompletionDao(DatabaseModule.provideWmsDatabase(context)) }
    /**
     * The API is lazy, so it is built only after start() has set wawi.baseUrl to this test's
     * server. It logs in once and stores the tokens that the OkHttp client sends.
     */
    private val api by lazy {
        val tokens = WaWiTokenManager(context, Gson())
        NetworkModule.provideWaWiApiService(
            NetworkModule.provideRetrofit(NetworkModule.provideOkHttpClient(tokens, DeviceTokenStore(context)), NetworkModule.provideGson())
        ).also { api ->
            val login = runBlocking { api.login(WaWiLoginRequest("lager@velnotix.test", "lager123")).body()!! }
            tokens.saveTokens(login.accessToken!!, login.refreshToken!!, login.expiresIn!!)
        }
    }

    /**
     * The server must start before wawi.baseUrl is set, and the printer before its port is stored;
     * commit() writes the preferences synchronously, ahead of the view model's first read.
     */
    @Before fun start() {
        server = WaWiStubServer.start(0)
        System.setProperty("wawi.baseUrl", server.baseUrl)
        printer = StandInPrinter.start(0)
        context.getSharedPreferences("label_printer_prefs", Context.MODE_PRIVATE).edit()
            .putString("printer_host", "127.0.0.1").putInt("printer_port", printer.port).commit()
    }

    @After fun stop() { server.stop(); printer.stop() }

    private fun packViewModel(): PackViewModel = PackViewModel_Factory.newInstance(
        BluetoothScannerImpl(context), ScannerKeyEventCollector(), api, SoundFeedback(),
        WarehouseRepository(context, api), dao, LabelPrinter(context), context,
    )

    /** Runs the main looper (and its clock, for retry delays) until the state satisfies the condition. */
    private fun await(vm: PackViewModel, condition: (PackUiState) -> Boolean): PackUiState {
        // There are at most 500 rounds of 50 ms of looper time plus 10 ms of real sleep. The
        // looper time fires posted retry delays, and the sleep gives IO threads time to finish.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (condition(vm.uiState.value)) return vm.uiState.value
            Thread.sleep(10)
        }
        // fail always throws, but its declared return type is Unit, so the throw gives the
        // function a value on this path.
        fail("timed out: ${vm.uiState.value}")
        throw AssertionError()
    }

    /**
     * The DAO query runs on Dispatchers.IO, off the main thread.
     */
    private fun pending() = runBlocking(Dispatchers.IO) { dao.getPending() }

    private fun orderStatus() = synchronized(server.state) { server.state.orders.single { it.orderNumber == "AU-2026-1003" }.status }

    /**
     * AU-2026-1003 (serial-tracked SCN-200 ×1, SAFT-001 ×6 with expiry lots) opened by scan and scan-packed, the juice
     * packed or marked unavailable, photographed, and its package saved with its weight on the way to PACKAGING.
     */
    private fun packOrder(vm: PackViewModel, juice: Boolean): PackUiState {
        // The order number scanned on the select step opens the order, and PACKING with busy false
        // marks it as loaded.
        vm.onScan("AU-2026-1003")
        await(vm) { it.step == PackStep.PACKING && !it.busy }
        vm.onScan("4012345000066")
        await(vm) { it.checkInIndex == 0 }
        vm.confirmCheckIn()
        await(vm) { it.items[0].currentQty == 1 && !it.booking }
        vm.onScan("SN-200-0001") // the scanner's serial goes to the line that waits for one
        if (juice) {
            vm.onScan("SAFT-001")
            await(vm) { it.checkInIndex == 1 }
            vm.setQuantity(6)
            vm.confirmCheckIn()
            // The six pieces of the expiry-tracked article need a lot to be chosen, and the first
            // lot the view model offers is taken.
            val lots = await(vm) { it.expiryChoiceIndex == 1 }.expiryChoiceLots
            vm.onExpiryChosen(lots.first())
            await(vm) { it.items[1].currentQty == 6 && !it.booking }
        } else {
            vm.toggleUnavailable(1)
            await(vm) { it.shortfallReasonIndex == 1 }
            vm.chooseShortfallReason("out_of_stock")
            await(vm) { it.items[1].unavailable }
        }
        vm.proceedToPackaging()
        // The first attempt at packaging is refused because the required content photo is missing.
        // The photo is then captured for package 1 and the attempt is repeated.
        assertEquals("Pflichtfoto fehlt: Paketinhalt", await(vm) { it.error != null }.error)
        vm.capturePackagePhoto(1, Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888))
        await(vm) { it.packagePhotos.singleOrNull()?.photoKey != null }
        // The weight is entered with a decimal comma, and the assertion in the next test expects
        // it as 7.1 kg.
        vm.setCurrentWeight("7,1")
        vm.proceedToPackaging()
        return await(vm) { it.step == PackStep.PACKAGING && !it.busy }
    }

    @Test
    fun opensAnOrderFromThePackQueue() {
        val vm = packViewModel()
        vm.loadPackableOrders()
        val queue = await(vm) { it.orders.isNotEmpty() }
        val order = queue.orders.single { it.orderNumber == "AU-2026-1005" }

        vm.openOrder(order.orderId, takeover = false)
        val s = await(vm) { it.step == PackStep.PACKING }
        assertEquals("AU-2026-1005", s.orderNumber)
        assertEquals(listOf("SAFT-001" to 3, "KAF-100" to 1), s.items.map { it.dto.sku to it.required })
        assertEquals("Kiste grün", s.crates?.name)
        assertEquals("sm-dhl", s.selectedShipMethodId)
        assertEquals("dhl", s.selectedCarrier)
        assertEquals(ShipMode.PARCEL, s.shipMode)
    }

    @Test
    fun scanOfAnUnknownOrderShowsAnError() {
        val vm = packViewModel()
        vm.onScan("AU-0000")
        val s = await(vm) { it.error != null }
        assertEquals("Kein packbarer Auftrag mit Nummer oder Artikel \"AU-0000\"", s.error)
        assertEquals(PackStep.SELECT, s.step)
    }

    @Test
    fun packsAnOrderWithASerialArticleShipsItAndPrintsItsLabel() {
        val vm = packViewModel()
        // The single package carries the serial scanned for article a3 and the one photo.
        val pkg = packOrder(vm, juice = true).packages.single()
        assertEquals(7.1, pkg.weightKg!!, 0.001)
        assertEquals(listOf("SN-200-0001"), pkg.items.single { it.articleId == "a3" }.serialNumbers)
        assertEquals(1, pkg.photos.size)

        // complete(false) submits without the partial confirmation. The package label "order / 1"
        // reaches the printer, and the server marks the order shipped.
        vm.complete(false)
        val done = await(vm) { it.step == PackStep.DONE }
        assertTrue(done.result!!.shipmentNumber!!.isNotBlank())
        assertTrue(printer.awaitJobs(1).single().contains("AU-2026-1003 / 1"))
        assertEquals("shipped", orderStatus())
    }

    @Test
    fun partialShipmentAsksForConfirmation() {
        val vm = packViewModel()
        packOrder(vm, juice = false)
        vm.complete(false)
        // Without the juice line, the shortfall is 6.0 pieces of SAFT-001. The server keeps the
        // order in packing until the partial shipment is confirmed, and then stores it as partial.
        val ask = await(vm) { it.partialAsk != null }.partialAsk!!.single()
        assertEquals("SAFT-001" to 6.0, ask.sku to ask.missing)
        assertEquals("packing", orderStatus())

        vm.confirmPartialAndComplete()
        await(vm) { it.step == PackStep.DONE }
        assertEquals("partial", orderStatus())
    }

    /**
     * WorkManager is initialised by hand with single-thread executors, and the factory builds
     * PackCompletionWorker from the same DAO and API as the view model.
     */
    @Test
    fun completionDuringGatewayTimeoutIsFinishedByTheWorker() {
        // WorkManager as the app configures it, with the worker built from the same dependencies (this process counts as the app's).
        WorkManager.initialize(context, Configuration.Builder()
            .setDefaultProcessName(Application.getProcessName()).setExecutor(Executors.newSingleThreadExecutor()).setTaskExecutor(Executors.newSingleThreadExecutor())
            .setWorkerFactory(object : WorkerFactory() {
                override fun createWorker(appContext: Context, workerClassName: String, workerParameters: WorkerParameters): ListenableWorker =
                    PackCompletionWorker(appContext, workerParameters, dao, api, LabelPrinter(appContext))
            }).build())
        val vm = packViewModel()
        packOrder(vm, juice = true)
        // With completions answered by 504, the view model queues the completion in the DAO, and
        // the server order stays in packing.
        PackRoutes.answerCompletionsWith504(server, true)
        vm.complete(false)
        // SUBMITTING with busy false and a message that mentions a later automatic retry is the
        // state the view model shows while the completion waits.
        val waiting = await(vm) { it.step == PackStep.SUBMITTING && !it.busy }
        assertTrue(waiting.message!!.contains("automatisch nachgeholt"))
        assertEquals(1, pending().size)
        assertEquals("packing", orderStatus())

        // The server answers again and the device reports its network: the worker the view model queued runs.
        PackRoutes.answerCompletionsWith504(server, false)
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        val connectivity = shadowOf(cm)
        // The capabilities report internet and a validated connection, which is the state a
        // network constraint on the worker waits for.
        val online = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET); shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) }
        connectivity.setNetworkCapabilities(cm.activeNetwork, online)
        var tries = 0
        // The network callbacks are fired by hand each round, for at most 300 rounds, because the
        // shadow does not announce the capability change by itself. The loop stops as soon as the
        // DAO queue is empty.
        while (pending().isNotEmpty() && tries++ < 300) {
            connectivity.networkCallbacks.forEach { it.onCapabilitiesChanged(cm.activeNetwork!!, online) }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(20)
        }
        assertEquals(0, pending().size)
        // The worker, not the view model, prints the label and ships the order.
        assertTrue(printer.awaitJobs(1).single().contains("AU-2026-1003 / 1"))
        assertEquals("shipped", orderStatus())
    }
}
