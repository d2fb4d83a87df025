/*
 * Starts the real WmsApplication and its generated Dagger component under Robolectric, against the
 * shared WaWi stub server. The test first checks that injection handed WorkManager's configuration
 * the injected worker factory. It then logs in through the app's own API, saves the tokens and
 * calls onCreate again so start-up runs logged in. Finally it polls until the warehouse repository
 * reports an active warehouse.
 */
package com.velnotix.wms

import com.velnotix.wms.ui.StockStandIn
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import de.velnotix.shared.wawi.WaWiLoginRequest
import de.velnotix.shared.wawi.WaWiTokenManager
import de.velnotix.stubs.wawi.WaWiStubServer
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The real WmsApplication with the Dagger-built component against the WaWi stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = WmsApplication::class)
class WmsApplicationTest {
    companion object {
        private val server: WaWiStubServer get() = StockStandIn.server

        @BeforeClass @JvmStatic fun startServer() = StockStandIn.startServer()

        @AfterClass @JvmStatic fun stopServer() = server.stop()
    }

    @Test
    fun startsWithInjectedFieldsAndLoadsWarehousesFromTheStandIn() {
        val app = ApplicationProvider.getApplicationContext<WmsApplication>()
        // Injected by the generated component: the worker factory is the one WorkManager gets.
        assertSame(app.workerFactory, app.workManagerConfiguration.workerFactory)
        val login = runBlocking { app.api.login(WaWiLoginRequest("lager@velnotix.test", "lager123")) }.body()!!
        // A separate manager instance on the application context writes the tokens. The final
        // assertion passes only if start-up reads the storage this instance writes to.
        WaWiTokenManager(app, Gson()).saveTokens(login.accessToken!!, login.refreshToken!!, login.expiresIn!!)

        app.onCreate() // the start-up calls again, now logged in
        // The warehouse load finishes asynchronously, so this polls for up to five seconds. If
        // nothing arrives, the assertion below sees null.
        val deadline = System.currentTimeMillis() + 5000
        while (app.warehouseRepository.getActiveWarehouseId() == null && System.currentTimeMillis() < deadline) Thread.sleep(10)
        assertEquals("w1", app.warehouseRepository.getActiveWarehouseId())
    }
}
