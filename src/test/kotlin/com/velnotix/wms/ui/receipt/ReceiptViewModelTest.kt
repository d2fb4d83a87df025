package com.velnotix.wms.ui.receipt

import android.app.Application
import com.velnotix.wms.ui.StockStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ReceiptViewModelTest {
    companion object {
        @BeforeClass @JvmStatic fun start() = StockStandIn.startServer()
    }

    @Test
    fun receiptOfPlainAndBatchTrackedArticleRaisesStock() {
        val env = StockStandIn()
        val vm = ReceiptViewModel_Factory.newInstance(env.scanner, env.keys, env.api, env.sounds, env.warehouses, env.settings)
        // Booking depends on whether the warehouse uses locations, so each test waits until that
        // setting has been loaded.
        env.await(vm.uiState) { it.locationModeKnown }
        val cartonsBefore = StockStandIn.stock("a4", "w1")
        val coffeeBefore = StockStandIn.stock("a2", "w1", "WE-01")

        vm.addBarcode("4012345000073")
        env.await(vm.uiState) { it.lines.size == 1 }
        vm.addBarcode("4012345000073")
        // The second scan of the same barcode raises the existing line to 2 rather than adding a
        // line.
        env.await(vm.uiState) { it.lines.singleOrNull()?.quantity == 2 }
        // Batch- and MHD-tracked coffee: a line of its own with the tracking dialog open.
        vm.addBarcode("4012345000042")
        // The coffee gets line index 1, and its tracking dialog is marked by pendingTrackingIndex.
        env.await(vm.uiState) { it.pendingTrackingIndex == 1 }
        // A scan while the dialog is open is the line's batch, not a new article.
        vm.addBarcode("L-2701")
        val tracked = env.await(vm.uiState) { it.lines[1].batchNumber == "L-2701" }
        assertEquals(2, tracked.lines.size)
        vm.updateTracking(1, "2028-03-31", "L-2701", null, emptyList())
        vm.closeTrackingDialog()

        // Hauptlager uses storage locations: booking asks for one, the scan books.
        vm.bookReceipt()
        // locationStep is read without waiting, so bookReceipt switches to the location prompt
        // before returning.
        assertTrue(vm.uiState.value.locationStep)
        vm.onReceiptLocationScanned("WE-01")
        val done = env.await(vm.uiState) { it.lastReceiptId != null }
        // Two lines with 2 cartons and 1 coffee give the counts 2 and 3.
        assertEquals("Gebucht: 2 Zeilen, 3 Stück", done.lastMessage)
        assertEquals(cartonsBefore + 2, StockStandIn.stock("a4", "w1"))
        assertEquals(coffeeBefore + 1, StockStandIn.stock("a2", "w1", "WE-01"))
        // The location setting survives the booking, so the next receipt is not refused.
        assertTrue(done.locationModeKnown && done.usesLocations)
    }

    @Test
    fun locationChosenBeforeBookingStillNeedsTrackingData() {
        val env = StockStandIn()
        val vm = ReceiptViewModel_Factory.newInstance(env.scanner, env.keys, env.api, env.sounds, env.warehouses, env.settings)
        env.await(vm.uiState) { it.locationModeKnown }
        val coffeeBefore = StockStandIn.stock("a2", "w1", "WE-01")
        vm.addBarcode("4012345000042")
        env.await(vm.uiState) { it.pendingTrackingIndex == 0 }
        vm.closeTrackingDialog()

        // Choosing the location starts the booking at once, and it is refused because the coffee
        // line has no tracking data.
        vm.selectLocationFromPicker("WE-01")
        val refused = env.await(vm.uiState) { it.lastMessage?.startsWith("Tracking-Daten fehlen") == true }
        assertEquals(null, refused.lastReceiptId)
        assertEquals(coffeeBefore, StockStandIn.stock("a2", "w1", "WE-01"))
    }
}
