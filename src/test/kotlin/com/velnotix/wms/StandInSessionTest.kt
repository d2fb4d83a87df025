/*
 * Drives login, tenant choice, device pairing, token refresh and the dashboard through the app's
 * real view models, repositories and Retrofit client against a WaWiStubServer under Robolectric.
 * The server is shared through StockStandIn. Its startServer runs in @BeforeClass, before any test
 * instance exists, and sets the wawi.baseUrl property and installs the fake key store before each
 * instance builds its token manager, device token store and API client in field initializers. View
 * models publish results on StateFlows. await polls these while idling the main looper, so replies
 * from network threads are applied before each check.
 */
package com.velnotix.wms

import com.velnotix.wms.ui.StockStandIn
import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import com.velnotix.wms.data.DeviceInfoProvider
import com.velnotix.wms.data.DevicePairingRepository
import com.velnotix.wms.data.DeviceTokenStore
import com.velnotix.wms.data.GoogleSignInHelper
import com.velnotix.wms.data.PairingResult
import com.velnotix.wms.data.WarehouseRepository
import com.velnotix.wms.di.NetworkModule
import com.velnotix.wms.ui.landing.DashboardViewModel
import com.velnotix.wms.ui.login.LoginViewModel
import de.velnotix.shared.wawi.TransitLocationRequest
import de.velnotix.shared.wawi.WaWiTokenManager
import de.velnotix.stubs.wawi.WaWiStubServer
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Login, pairing and dashboard through the app's own classes against the WaWi stand-in (stubs/). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StandInSessionTest {
    companion object {
        /**
         * Only reads StockStandIn's lateinit field, so it throws
         * UninitializedPropertyAccessException if startServer has not run first.
         */
        private val server: WaWiStubServer get() = StockStandIn.server

        @BeforeClass @JvmStatic fun startServer() = StockStandIn.startServer()

        @AfterClass @JvmStatic fun stopServer() = server.stop()
    }

    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * This same manager instance goes into the OkHttp client and the view models below, so the
     * tokens login stores are the ones the later checks and requests read.
     */
    private val tokens = WaWiTokenManager(context, Gson())
    private val deviceTokens = DeviceTokenStore(context)
    /**
     * Wired through NetworkModule's provider functions by hand rather than by the Dagger
     * component.
     */
    private val api = NetworkModule.provideWaWiApiService(
        NetworkModule.provideRetrofit(NetworkModule.provideOkHttpClient(tokens, deviceTokens), NetworkModule.provideGson())
    )

    /** Runs the main looper until the state satisfies the condition (network replies arrive on other threads). */
    private fun <T> await(flow: StateFlow<T>, condition: (T) -> Boolean): T {
        // At most 500 rounds of idle plus a 10 ms sleep, roughly five seconds. The condition is
        // checked right after each idle, so main-thread posts from finished requests are already
        // applied.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition(flow.value)) return flow.value
            Thread.sleep(10)
        }
        fail("timed out: ${flow.value}")
        // JUnit's fail always throws; this line exists only because the function must return a T.
        throw AssertionError()
    }

    /**
     * A fresh LoginViewModel per call; login() only starts the request, so callers must await
     * uiState for the outcome.
     */
    private fun login(email: String, password: String): LoginViewModel =
        LoginViewModel(api, tokens, GoogleSignInHelper(), DeviceInfoProvider(context)).apply {
            onEmailChange(email)
            onPasswordChange(password)
            login()
        }

    @Test
    fun loginPairAndReadDashboardOfChosenWarehouse() {
        val vm = login("lager@velnotix.test", "lager123")
        assertEquals("lager@velnotix.test", await(vm.uiState) { it.loggedInUserEmail != null }.loggedInUserEmail)

        // Pairing gets the same token manager the login filled and the device token store the API
        // client reads. Any result other than Success fails with its toString as the message.
        val paired = runBlocking { DevicePairingRepository(api, tokens, deviceTokens, DeviceInfoProvider(context)).registerDevice() }
        assertTrue(paired.toString(), paired is PairingResult.Success)
        // the device token now goes along: the transit location is per device
        runBlocking { api.updateTransitLocationName(TransitLocationRequest("Wagen 3")) }
        assertEquals("Wagen 3", runBlocking { api.getTransitLocationName() }.body()!!.transitLocationName)

        val warehouses = WarehouseRepository(context, api)
        // After refresh the active warehouse is w1. Switching to w2 before the dashboard view
        // model exists makes it load w2's figures.
        runBlocking { warehouses.refresh() }
        assertEquals("w1", warehouses.getActiveWarehouseId())
        warehouses.setActiveById("w2")
        // Waits for data or an error; on an error, !! fails at once instead of waiting out the
        // timeout.
        val dashboard = await(DashboardViewModel(api, warehouses).state) { it.data != null || it.error != null }.data!!
        assertEquals(listOf("INV-2026-LG"), dashboard.openStocktakes.items.map { it.stocktakeNumber })
        assertEquals(0, dashboard.openPicklists.count)
    }

    @Test
    fun wrongPasswordShowsInvalidCredentials() {
        // The wait ends on an error rather than a login, and the access token must stay unset.
        val state = await(login("lager@velnotix.test", "falsch").uiState) { it.error != null }
        assertEquals("Ungültige Zugangsdaten", state.error)
        assertEquals(null, tokens.getAccessToken())
    }

    @Test
    fun userOfTwoTenantsChoosesTheTenant() {
        // This user has two tenants, so login stops with tenantOptions instead of setting
        // loggedInUserEmail. selectTenant continues it, and the cached user then carries the
        // chosen tenant's id.
        val vm = login("chef@velnotix.test", "chef123")
        val offered = await(vm.uiState) { it.tenantOptions != null }.tenantOptions!!
        assertEquals(listOf("t1", "t2"), offered.map { it.tenantId })
        vm.selectTenant("t2")
        await(vm.uiState) { it.loggedInUserEmail != null }
        assertEquals("t2", tokens.getCachedUser()!!.tenantId)
    }

    @Test
    fun expiredAccessTokenIsRefreshed() {
        await(login("lager@velnotix.test", "lager123").uiState) { it.loggedInUserEmail != null }
        val before = tokens.getAccessToken()
        // With access tokens expired on the server, the next plain call must still return the
        // warehouse list. Afterwards the stored access token must differ from the one before.
        server.expireAccessTokens()
        assertEquals(listOf("w1", "w2"), runBlocking { api.listMdeWarehouses() }.body()!!.warehouses.map { it.id })
        assertTrue(tokens.getAccessToken() != before)
    }

    @Test
    fun heartbeatWithOnlyTheDeviceIdIsSent() {
        // The stand-in serves no heartbeat; its 404 shows that the request went out.
        assertEquals(404, runBlocking { api.deviceHeartbeat("dev-1") }.code())
    }
}
