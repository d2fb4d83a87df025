package com.velnotix.wms.ui

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import com.velnotix.wms.data.DeviceTokenStore
import com.velnotix.wms.data.MdeSettingsRepository
import com.velnotix.wms.data.ScannerKeyEventCollector
import com.velnotix.wms.data.SoundFeedback
import com.velnotix.wms.data.WarehouseRepository
import com.velnotix.wms.di.NetworkModule
import de.velnotix.shared.scanner.BluetoothScannerImpl
import de.velnotix.shared.wawi.WaWiLoginRequest
import de.velnotix.shared.wawi.WaWiTokenManager
import de.velnotix.stubs.keystore.FakeAndroidKeyStore
import de.velnotix.stubs.wawi.WaWiStubServer
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/**
 * The app's real dependencies of the stock view models (receipt, transfer, adjustment), wired as the app's modules
 * provide them, logged in at the WaWi stand-in as the seed user with the default warehouse (Hauptlager, w1) active.
 */
class StockStandIn {
    companion object {
        lateinit var server: WaWiStubServer

        /** For @BeforeClass: before Robolectric creates the application. */
        fun startServer() {
            server = WaWiStubServer.start(0)
            System.setProperty("wawi.baseUrl", server.baseUrl)
            FakeAndroidKeyStore.install()
        }

        fun stock(articleId: String, warehouseId: String, location: String? = null): Int =
            synchronized(server.state) { server.state.stockOf(articleId, warehouseId, location) }
    }

    val context: Context = ApplicationProvider.getApplicationContext()
    private val tokens = WaWiTokenManager(context, Gson())
    val api = NetworkModule.provideWaWiApiService(
        NetworkModule.provideRetrofit(NetworkModule.provideOkHttpClient(tokens, DeviceTokenStore(context)), NetworkModule.provideGson())
    )
    val scanner = BluetoothScannerImpl(context)
    val keys = ScannerKeyEventCollector()
    val sounds = SoundFeedback()
    val warehouses = WarehouseRepository(context, api)
    val settings = MdeSettingsRepository(context, api)

    init {
        runBlocking {
            val auth = api.login(WaWiLoginRequest(email = "lager@velnotix.test", password = "lager123", client = "mde")).body()!!
            tokens.saveTokens(auth.accessToken!!, auth.refreshToken.orEmpty(), auth.expiresIn ?: 3600)
            check(warehouses.refresh())
        }
    }

    /** Runs the main looper until the state satisfies the condition (replies arrive on OkHttp's threads). */
    fun <T> await(flow: StateFlow<T>, condition: (T) -> Boolean): T {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition(flow.value)) return flow.value
            Thread.sleep(10)
        }
        fail("timed out: ${flow.value}")
        throw AssertionError()
    }
}
