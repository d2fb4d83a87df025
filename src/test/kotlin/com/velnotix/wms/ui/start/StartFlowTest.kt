package com.velnotix.wms.ui.start

import com.velnotix.wms.ui.StockStandIn
import com.velnotix.wms.AppTestRunner
import com.velnotix.wms.ComposeUi
import com.velnotix.wms.launchToLanding
import com.velnotix.wms.logInToLanding
import com.velnotix.wms.MainActivity
import com.velnotix.wms.WmsApplication
import de.velnotix.stubs.credentials.NoCredentialProvider
import de.velnotix.stubs.wawi.WaWiStubServer
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.annotation.Config

/** The start in MainActivity: startup routing, login, pairing and landing against the WaWi stand-in. */
@RunWith(AppTestRunner::class)
@Config(application = WmsApplication::class)
class StartFlowTest {

    companion object {
        /**
         * A getter, so the companion always reads StockStandIn's current server.
         */
        private val server: WaWiStubServer get() = StockStandIn.server

        @BeforeClass @JvmStatic fun startServer() {
            StockStandIn.startServer()
            NoCredentialProvider.install()
        }

        @AfterClass @JvmStatic fun stopServer() = server.stop()
    }

    /**
     * launch only builds and sets up the activity, without logging in.
     */
    private fun launch(): Pair<MainActivity, ComposeUi> =
        Robolectric.buildActivity(MainActivity::class.java).setup().get().let { it to ComposeUi(it) }

    private fun loginToLanding(): Pair<MainActivity, ComposeUi> = launchToLanding().let { (controller, ui) -> controller.get() to ui }

    @Test
    fun cleanStartLogsInThroughPairingToLandingWithNothingBehindIt() {
        val devicesBefore = synchronized(server.state) { server.state.devices.size }
        val (activity, ui) = loginToLanding()
        // Zero receipts, pieces and corrections show only once the dashboard counts have loaded.
        ui.waitUntil("dashboard counts") { ui.texts().contains("Heute: 0 Wareneingänge · 0 Stück · 0 Korrekturen") }
        assertTrue(ui.texts().contains("1 offen"))
        // The pairing during this login registers exactly one new device on the server.
        assertEquals(devicesBefore + 1, synchronized(server.state) { server.state.devices.size })
        // Startup, login and pairing were replaced: Back leaves the app instead of returning to them.
        activity.onBackPressedDispatcher.onBackPressed()
        ui.waitUntil("the app closed") { activity.isFinishing }
    }

    @Test
    fun loginScreenAnswersMissingInputUnverifiedEmailForgottenPasswordAndGoogleWithoutAccount() {
        // The stand-in offers Google sign-in only with a client id.
        synchronized(server.state) { server.state.googleClientId = "wms-test.apps.googleusercontent.com" }
        val (_, ui) = launch()
        ui.click("Anmelden")
        // Clicking Anmelden with empty fields gives the missing-input message.
        ui.waitFor("Bitte E-Mail und Passwort eingeben")

        ui.type("E-Mail", "neu@velnotix.test")
        ui.type("Passwort", "neu123")
        ui.click("Anmelden")
        // The resend button is clicked without a wait, once the login of the unverified account
        // has offered it.
        ui.click("Bestätigungsmail erneut senden")
        ui.waitFor("Bestätigungs-E-Mail wurde erneut gesendet.")

        ui.click("Passwort vergessen?")
        ui.waitFor("E-Mail mit Reset-Link wurde verschickt (sofern das Konto existiert).")

        // The device has no Google credential: the code's own message, and the email login still works after it.
        ui.click("Mit Google anmelden")
        // With no credential on the device, the code's own unavailable message appears.
        ui.waitFor("Google-Anmeldung für diese App nicht freigeschaltet.")
        synchronized(server.state) { server.state.googleClientId = null }
        ui.logInToLanding()
    }

    @Test
    fun loggedInAndPairedStartGoesStraightToLanding() {
        // The first launch logs in and pairs. The second launch reuses the stored tokens and
        // pairing, so it shows the landing screen directly.
        loginToLanding()
        val (_, ui) = launch()
        ui.waitFor("Lager: Hauptlager")
        assertTrue(ui.texts().none { it == "Anmelden" })
    }

    @Test
    fun choosingAWarehouseReloadsTheCountsAndLogoutReturnsToLogin() {
        val (activity, ui) = loginToLanding()
        // Hauptlager shows two tiles with "1 offen", one of them for picking.
        ui.waitUntil("counts of Hauptlager") { ui.texts().contains("Kommissionierung") && ui.texts().count { it == "1 offen" } == 2 }
        ui.click("Lager: Hauptlager")
        ui.click("Ladengeschäft · LG")
        ui.waitFor("Lager: Ladengeschäft")
        // Ladengeschäft has its open stocktake but no pick list.
        ui.waitUntil("counts of Ladengeschäft") { ui.texts().count { it == "1 offen" } == 1 && ui.texts().contains("0 offen") }

        ui.click("Abmelden")
        ui.waitFor("Mit BIS-ERP Konto anmelden")
        // Logout clears the stored access token as well as returning to the login screen.
        assertNull(activity.tokenManager.getAccessToken())
    }
}
