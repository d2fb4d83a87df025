/*
 * Runs the stock adjustment view model, built through its generated factory from StockStandIn's
 * real dependencies, against the shared WaWi stub server. The user is logged in and warehouse w1
 * is active. Each test scans an article for a direction, then steps through quantity, tracking and
 * location. It compares the view model's state with the server's own stock, read under the server
 * state's lock. The view model advances through AdjustmentStep values, so calls follow that order:
 * quantity before tracking or location, tracking before booking.
 */
package com.velnotix.wms.ui.adjustment

import android.app.Application
import com.velnotix.wms.ui.StockStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StockAdjustmentMdeViewModelTest {
    companion object {
        @BeforeClass @JvmStatic fun start() = StockStandIn.startServer()
    }

    /**
     * Each test gets a new StockStandIn, whose init logs in and refreshes warehouses, so the
     * server must already run. The server lives for the whole class, so stock booked by one test
     * remains for the next. That is why tests read stock before booking instead of expecting fixed
     * values.
     */
    private val env = StockStandIn()
    private val vm = StockAdjustmentMdeViewModel_Factory.newInstance(env.scanner, env.keys, env.api, env.sounds, env.settings, env.warehouses)

    private fun scan(direction: AdjustmentDirection, barcode: String) {
        vm.initWithDirection(direction)
        vm.onScanInputChange(barcode)
        vm.submitScan()
        // Waiting for locationModeKnown as well as the QUANTITY step ensures both the article
        // lookup and the location mode have arrived before a quantity is entered.
        env.await(vm.uiState) { it.step == AdjustmentStep.QUANTITY && it.locationModeKnown }
    }

    @Test
    fun increaseBooksAfterRefusingZero() {
        val before = StockStandIn.stock("a4", "w1")
        scan(AdjustmentDirection.INCREASE, "4012345000073")
        // Clearing leaves quantity 0, which proceedFromQuantity refuses with an error message. The
        // digit 3 then passes and leads to LOCATION.
        vm.onQuantityClear()
        vm.proceedFromQuantity()
        assertEquals("Menge muss > 0 sein", vm.uiState.value.errorMessage)
        vm.onQuantityDigit(3)
        vm.proceedFromQuantity()
        assertEquals(AdjustmentStep.LOCATION, vm.uiState.value.step)
        vm.onLocationScanned("R02-B-01")
        // The +3 must show both in the reported new stock and on the server, e.g. 10 before gives
        // 13 in each.
        val done = env.await(vm.uiState) { it.step == AdjustmentStep.COMPLETED }
        assertEquals(true, done.lastResultSuccess)
        assertEquals(before + 3, done.lastNewStock)
        assertEquals(before + 3, StockStandIn.stock("a4", "w1"))
    }

    @Test
    fun expiryDateLeftByStepBackIsNotBooked() {
        scan(AdjustmentDirection.INCREASE, "4012345000080")
        vm.proceedFromQuantity()
        // Day digits 1 then 5 give day 15. With month 3 and year 2028 the best-before date becomes
        // 2028-03-15.
        vm.onExpiryDayDigit(1)
        vm.onExpiryDayDigit(5)
        vm.onExpiryMonthSelect(3)
        vm.onExpiryYearSelect(2028)
        assertEquals("2028-03-15", vm.uiState.value.bestBefore)
        // Back to the month to change it: the date is open again until a year is chosen.
        vm.onExpiryPhaseBack()
        // Booking while the date is reopened is refused with the expiry error, and the step stays
        // TRACKING.
        vm.confirmTrackingAndBook()
        assertEquals("MHD erforderlich", vm.uiState.value.errorMessage)
        assertEquals(AdjustmentStep.TRACKING, vm.uiState.value.step)
    }

    @Test
    fun decreaseBeyondChosenBatchOpensShortfallThenBooksTheBatch() {
        val total = StockStandIn.stock("a2", "w1")
        scan(AdjustmentDirection.DECREASE, "4012345000042")
        // Digits 2 then 5 give 25. Proceeding with a decrease opens the batch picker instead of
        // the location step.
        vm.onQuantityDigit(2)
        vm.onQuantityDigit(5)
        vm.proceedFromQuantity()
        assertTrue(vm.uiState.value.showBatchPicker)
        // FEFO order: L2611 at R01-B-01 with 20 pieces comes first.
        vm.selectBatchFromInventory(0)
        vm.proceedToNextTrackingPhase()
        vm.onLocationScanned("R01-B-01")
        // Taking 25 at a location whose batch holds 20 opens the shortfall dialog with both counts
        // instead of booking.
        val dialog = env.await(vm.uiState) { it.batchShortfallOpen }
        assertEquals(25, dialog.batchShortfallRequested)
        assertEquals(20, dialog.batchShortfallAvailable)

        // Booking only the selected batch takes its 20 pieces, empties R01-B-01 and lowers the
        // article's total by 20, not 25.
        vm.bookOnlySelectedBatch()
        val done = env.await(vm.uiState) { it.step == AdjustmentStep.COMPLETED }
        assertEquals("Gebucht: −20 · KAF-100", done.lastResultMessage)
        assertEquals(total - 20, done.lastNewStock)
        assertEquals(0, StockStandIn.stock("a2", "w1", "R01-B-01"))
    }

    @Test
    fun articleWithoutEanGetsPromptConflictThenSavedEan() {
        // This code finds an article without an EAN, so the view model opens the EAN prompt. The
        // first EAN offered already belongs to SAFT-001 and is refused with a conflict naming that
        // article. The second EAN is saved and then stored on article a6 of tenant t1.
        scan(AdjustmentDirection.INCREASE, "TL-100")
        assertTrue(vm.uiState.value.eanPromptOpen)
        vm.onEanPromptChange("4012345000011")
        vm.saveEanPrompt()
        assertTrue(env.await(vm.uiState) { it.eanPromptConflict != null }.eanPromptConflict!!.contains("Art. SAFT-001"))
        vm.onEanPromptChange("4099999000017")
        vm.saveEanPrompt()
        assertFalse(env.await(vm.uiState) { !it.eanPromptOpen }.eanPromptSaving)
        assertEquals("4099999000017", synchronized(StockStandIn.server.state) { StockStandIn.server.state.article("t1", "a6")?.ean })
    }
}
