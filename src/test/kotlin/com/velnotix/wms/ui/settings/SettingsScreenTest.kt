package com.velnotix.wms.ui.settings

import com.velnotix.wms.ui.StockStandIn
import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.velnotix.wms.AppTestRunner
import com.velnotix.wms.ComposeUi
import com.velnotix.wms.launchToLanding
import com.velnotix.wms.MainActivity
import com.velnotix.wms.R
import com.velnotix.wms.ui.label.BisprintRelayEntryPoint
import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.runBlocking
import de.velnotix.shared.bisprint.PrintJobWorker
import de.velnotix.stubs.wawi.WaWiStubServer
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import org.robolectric.annotation.Config
import com.velnotix.wms.WmsApplication

/** The settings screen, opened from the landing tile in MainActivity, against the WaWi stand-in. */
@RunWith(AppTestRunner::class)
@Config(application = WmsApplication::class)
class SettingsScreenTest {

    companion object {
        /**
         * A getter, so the companion always reads StockStandIn's current server.
         */
        private val server: WaWiStubServer get() = StockStandIn.server

        @BeforeClass @JvmStatic fun startServer() = StockStandIn.startServer()

        @AfterClass @JvmStatic fun stopServer() = server.stop()
    }

    /**
     * Every test logs in to the landing screen and opens the settings tile. "Umlagerungsplatz"
     * showing on screen marks the screen as loaded.
     */
    private fun openSettings(): Pair<MainActivity, ComposeUi> {
        val (controller, ui) = launchToLanding()
        ui.click("Einstellungen")
        ui.waitFor("Umlagerungsplatz")
        return controller.get() to ui
    }

    @Test
    fun transitNameReachesTheStandInAndShowsAfterReopening() {
        val (_, ui) = openSettings()
        ui.type("Name des Umlagerungsplatzes", "Rampe 2")
        ui.click("Speichern")
        ui.waitFor("Gespeichert.")
        // Exactly one device on the server must carry the new name, so the save updates the paired
        // device instead of adding another one.
        assertEquals(1, synchronized(server.state) { server.state.devices.count { it.transitLocationName == "Rampe 2" } })
        ui.click("Zurück")
        ui.click("Einstellungen")
        // Going back and reopening loads the name again, so seeing it here shows it was read back
        // after the save.
        ui.waitUntil("saved name") { ui.texts().contains("Rampe 2") }
    }

    @Test
    fun themeChangeAppliesAtOnce() {
        val (activity, ui) = openSettings()
        ui.click("Hell")
        // The light colour is captured first, and the waits compare against it, because the exact
        // colours are not asserted.
        val light = activity.window.statusBarColor
        ui.click("Dunkel")
        ui.waitUntil("dark status bar") { activity.window.statusBarColor != light }
        ui.click("Hell")
        ui.waitUntil("light status bar") { activity.window.statusBarColor == light }
    }

    @Test
    fun relaySwitchSchedulesTheWorkerAndCountsShowPendingJobs() {
        val (activity, ui) = openSettings()
        // A lambda, so each call queries the unique periodic work name again.
        val work = { WorkManager.getInstance(activity).getWorkInfosForUniqueWork(PrintJobWorker.PERIODIC_WORK_NAME).get() }
        // The relay switch is clicked through its hint text, and the changed hint shows the new
        // state.
        ui.click(activity.getString(R.string.bisprint_relay_disabled_hint))
        ui.waitFor(activity.getString(R.string.bisprint_relay_enabled_hint))
        assertEquals(1, work().count { !it.state.isFinished })
        // A pull as the worker does it (WorkManager runs no work under Robolectric): the stand-in's pending jobs.
        val repo = EntryPointAccessors.fromApplication(activity.applicationContext, BisprintRelayEntryPoint::class.java).printJobRepository()
        runBlocking { repo.pullPendingJobs() }
        // The count must show a pending line other than the zero-count string, which proves the
        // pulled jobs reach the screen.
        ui.waitUntil("pending jobs counted") { ui.texts().any { it.startsWith("Wartend: ") && it != activity.getString(R.string.bisprint_relay_pending_count, 0) } }

        ui.click(activity.getString(R.string.bisprint_relay_enabled_hint))
        // Switching the relay off cancels every entry of the periodic work.
        ui.waitUntil("periodic work cancelled") { work().all { it.state == WorkInfo.State.CANCELLED } }
    }

    @Test
    fun scannerSectionListsTheScannersTheBluetoothShadowReports() {
        // Both Bluetooth permissions are granted so the scanner search is allowed to read bonded
        // devices.
        shadowOf(ApplicationProvider.getApplicationContext<Application>())
            .grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        @Suppress("DEPRECATION") val adapter = BluetoothAdapter.getDefaultAdapter()
        // BluetoothClass is built through reflection from a raw class value, and the two devices
        // get different values.
        val keyboardClass = ReflectionHelpers.callConstructor(BluetoothClass::class.java, ClassParameter.from(Int::class.javaPrimitiveType, 0x540))
        val scanner = adapter.getRemoteDevice("00:11:22:33:44:55").also {
            shadowOf(it).setName("BS-200")
            shadowOf(it).setBluetoothClass(keyboardClass)
            shadowOf(it).setBondState(BluetoothDevice.BOND_BONDED)
        }
        val headset = adapter.getRemoteDevice("00:11:22:33:44:66").also {
            shadowOf(it).setName("Kopfhörer")
            shadowOf(it).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass::class.java, ClassParameter.from(Int::class.javaPrimitiveType, 0x418)))
        }
        // Both devices are bonded, but only BS-200 is expected in the list under its name and
        // address.
        shadowOf(adapter).setBondedDevices(setOf(scanner, headset))

        val (_, ui) = openSettings()
        ui.click("Scanner suchen")
        ui.waitFor("BS-200 (00:11:22:33:44:55)")
        assertFalse(ui.texts().any { it.startsWith("Kopfhörer") })
    }
}
