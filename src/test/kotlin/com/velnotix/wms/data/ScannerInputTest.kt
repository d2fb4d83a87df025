/*
 * Exercises scanner input and push handling on a launched MainActivity under AppTestRunner,
 * against the shared WaWi stub server. Key presses go through the activity's dispatchKeyEvent, so
 * the app's own key handling decides whether input counts as a scan or as typing. DataWedge scans
 * arrive as broadcasts, and a push message is handed straight to the messaging service. Each test
 * reaches the landing screen through launchToLanding, opens the transfer screen where needed and
 * checks the visible texts through ComposeUi.
 */
package com.velnotix.wms.data

import com.velnotix.wms.ui.StockStandIn
import android.content.Intent
import android.view.KeyEvent
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import com.velnotix.wms.AppTestRunner
import com.velnotix.wms.ComposeUi
import com.velnotix.wms.launchToLanding
import com.velnotix.wms.MainActivity
import de.velnotix.stubs.wawi.WaWiStubServer
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import com.velnotix.wms.WmsApplication

/** Scanner input (keyboard wedge, DataWedge) and push messages with MainActivity up, against the WaWi stand-in. */
@RunWith(AppTestRunner::class)
@Config(application = WmsApplication::class)
class ScannerInputTest {

    companion object {
        private val server: WaWiStubServer get() = StockStandIn.server
        /**
         * A code known to the seed data; scanning it on the transfer screen yields the summary of
         * one line with one piece.
         */
        private const val EAN = "4012345000073"

        @BeforeClass @JvmStatic fun startServer() = StockStandIn.startServer()

        @AfterClass @JvmStatic fun stopServer() = server.stop()
    }

    /**
     * Waits for the transfer screen's title so that later input does not land on the landing
     * screen.
     */
    private fun ComposeUi.openTransfer() {
        click("Umlagerung")
        waitFor("Umbuchung")
    }

    /**
     * Sends a full down/up pair to the activity rather than to a focused view, as a hardware
     * scanner or keyboard would.
     */
    private fun MainActivity.press(keyCode: Int) {
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
    }

    @Test
    fun wedgeBurstReachesTheViewModelOnceAndNeverTheFocusedField() {
        val (controller, ui) = launchToLanding()
        ui.openTransfer()
        ui.click("Von Lager")
        // Each digit maps to a key code by its offset from KEYCODE_0, e.g. '7' gives KEYCODE_0 +
        // 7, which is KEYCODE_7 because the digit codes are consecutive. All 13 presses come with
        // no pause between them, as one burst.
        EAN.forEach { controller.get().press(KeyEvent.KEYCODE_0 + (it - '0')) }
        controller.get().press(KeyEvent.KEYCODE_ENTER)
        ui.waitFor("1 Positionen, 1 Stück")
        // The code shows once, as the line; the focused field stayed empty.
        assertEquals(1, ui.texts().count { it == EAN })
    }

    @Test
    fun keysTypedByHandReachTheFocusedFieldOnceTheyPause() {
        val (controller, ui) = launchToLanding()
        ui.openTransfer()
        ui.click("Von Lager")
        "907".forEach { controller.get().press(KeyEvent.KEYCODE_0 + (it - '0')) }
        ui.waitFor("907")
    }

    @Test
    fun dataWedgeBroadcastReachesTheViewModelOnceWhileResumed() {
        val (controller, ui) = launchToLanding()
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        // The profile was configured on resume.
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == DataWedgeBridge.API_ACTION })
        ui.openTransfer()
        // The code travels in the DataWedge data-string extra of a scan-action broadcast sent
        // through the application context.
        app.sendBroadcast(Intent(DataWedgeBridge.SCAN_ACTION).putExtra(DataWedgeBridge.DW_DATA_STRING, EAN))
        ui.waitFor("1 Positionen, 1 Stück")
        // Exactly one visible text equals the code, so the scan was handled only once.
        assertEquals(1, ui.texts().count { it == EAN })

        // Paused, the bridge no longer listens.
        controller.pause()
        app.sendBroadcast(Intent(DataWedgeBridge.SCAN_ACTION).putExtra(DataWedgeBridge.DW_DATA_STRING, "4012345000042"))
        // An always-true condition lets pending work run once before the check. A scan handled
        // after pausing would then show up.
        ui.waitUntil("idle") { true }
        // The summary must be unchanged; a handled second scan would have altered it.
        assertTrue(ui.texts().contains("1 Positionen, 1 Stück"))
    }

    @Test
    fun fcmSessionLogoutShowsLogin() {
        val (controller, ui) = launchToLanding()
        // The service is created by Robolectric but receives the message directly, without
        // Firebase delivery. A session logout must clear the access token and bring back the login
        // screen.
        val service = Robolectric.buildService(WmsFCMService::class.java).create().get()
        service.onMessageReceived(RemoteMessage.Builder("wms@fcm.test").addData("type", "session").addData("action", "logout").build())
        ui.waitFor("Mit BIS-ERP Konto anmelden")
        assertNull(controller.get().tokenManager.getAccessToken())
    }
}
