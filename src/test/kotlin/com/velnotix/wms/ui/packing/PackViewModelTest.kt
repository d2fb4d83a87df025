package com.velnotix.wms.ui.packing

import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import com.velnotix.wms.data.DeviceTokenStore
import com.velnotix.wms.data.ScannerKeyEventCollector
import com.velnotix.wms.data.SoundFeedback
import com.velnotix.wms.data.WarehouseRepository
import com.velnotix.wms.data.printing.LabelPrinter
import com.velnotix.wms.di.DatabaseModule
import com.velnotix.wms.di.NetworkModule
import de.velnotix.shared.scanner.BluetoothScannerImpl
import de.velnotix.shared.wawi.WaWiLoginRequest
import de.velnotix.shared.wawi.WaWiTokenManager
import de.velnotix.stubs.keystore.FakeAndroidKeyStore
import de.velnotix.stubs.wawi.WaWiStubServer
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** PackViewModel from its committed factory with the app's own dependencies, against the WaWi stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PackViewModelTest {
    companion object {
        private lateinit var server: WaWiStubServer

        @BeforeClass @JvmStatic fun startServer() {
            server = WaWiStubServer.start(0)
            System.setProperty("wawi.baseUrl", server.baseUrl)
            FakeAndroidKeyStore.install()
        }

        @AfterClass @JvmStatic fun stopServer() = server.stop()
    }

    private val context: Context = ApplicationProvider.getApplicationContext()

    private fun packViewModel(): PackViewModel {
        val tokens = WaWiTokenManager(context, Gson())
        val api = NetworkModule.provideWaWiApiService(
            NetworkModule.provideRetrofit(NetworkModule.provideOkHttpClient(tokens, DeviceTokenStore(context)), NetworkModule.provideGson())
        )
        val login = runBlocking { api.login(WaWiLoginRequest("lager@velnotix.test", "lager123")).body()!! }
        tokens.saveTokens(login.accessToken!!, login.refreshToken!!, login.expiresIn!!)
        val db = DatabaseModule.provideWmsDatabase(context)
        return PackViewModel_Factory.newInstance(
            BluetoothScannerImpl(context), ScannerKeyEventCollector(), api, SoundFeedback(),
            WarehouseRepository(context, api), DatabaseModule.providePendingPackCompletionDao(db), LabelPrinter(context), context,
        )
    }

    private fun await(vm: PackViewModel, condition: (PackUiState) -> Boolean): PackUiState {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition(vm.uiState.value)) return vm.uiState.value
            Thread.sleep(10)
        }
        fail("timed out: ${vm.uiState.value}")
        throw AssertionError()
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
}
