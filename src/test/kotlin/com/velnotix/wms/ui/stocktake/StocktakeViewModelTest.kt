/*
 * Drives StocktakeViewModel through whole scan flows against StockStandIn's server, then checks
 * both the UI state and the stock the server ends up holding. Each test builds a fresh
 * StockStandIn and hands its scanner, keys, api, sounds and warehouses to the view model. Calls
 * then alternate with env.await, which waits until uiState matches a predicate and returns that
 * state. Stock is read back with StockStandIn.stock(article, warehouse, location). The tests cover
 * a planned count with a jump between items, free counts at a location, batch counts in a second
 * warehouse, and a booking retried after it failed.
 */
package com.velnotix.wms.ui.stocktake

import android.app.Application
import com.velnotix.wms.ui.StockStandIn
import de.velnotix.shared.wawi.MdeWarehouse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StocktakeViewModelTest {
    companion object {
        @BeforeClass @JvmStatic fun start() = StockStandIn.startServer()
    }

    @Test
    fun countIsSavedAndCompletedDespiteOpenItems() {
        val env = StockStandIn()
        val vm = StocktakeViewModel(env.scanner, env.keys, env.api, env.sounds, env.warehouses)
        vm.loadOpenStocktakes()
        // single() fails the test unless the list holds exactly one stocktake.
        vm.openStocktake(env.await(vm.uiState) { it.stocktakes.isNotEmpty() }.stocktakes.single())
        env.await(vm.uiState) { it.currentItem != null }
        vm.onScan("R01-A-01")
        // Another item's article: the jump still asks for that item's location first.
        vm.onScan("4012345000073")
        assertEquals(CountStep.LOCATION, vm.uiState.value.countStep)
        // The jump selects the item whose article was scanned: the one at R02-B-01, whose a4 stock
        // is checked at the end.
        assertEquals("R02-B-01", vm.uiState.value.currentItem!!.storageLocationCode)
        vm.onScan("R02-B-01")
        vm.onScan("4012345000073")
        vm.onQuantityInputChange("148")
        vm.confirmQuantity()
        // Waits until the count is in the list and saved, with no unsaved counts and no save
        // running, before completion is requested.
        env.await(vm.uiState) { s -> s.items.any { it.countedQuantity == 148 } && !s.hasUnsavedCounts && !s.saving }

        vm.requestComplete()
        // Other items are still uncounted, so requesting completion shows a warning instead of
        // completing.
        assertTrue(vm.uiState.value.showIncompleteWarning)
        vm.confirmCompleteDespiteOpenItems()
        assertEquals("completed", env.await(vm.uiState) { it.step == StocktakeStep.COMPLETED }.completedStatus)
        // Completion leaves the counted 148 as the stock of a4 in w1 at R02-B-01.
        assertEquals(148, StockStandIn.stock("a4", "w1", "R02-B-01"))
    }

    /** A free count in location mode, up to the confirmed quantity of the scanned article. */
    private fun freeCountAtLocation(env: StockStandIn, location: String, code: String, quantity: String) =
        StocktakeViewModel(env.scanner, env.keys, env.api, env.sounds, env.warehouses).apply {
            // apply returns the view model as soon as freeConfirmQuantity is called, so each
            // caller awaits the state it expects next (a message or an expiry step).
            startFreeCount()
            freeChooseLocationEntry()
            freeSelectLocation(location)
            // Waits for the location's list before the article is scanned.
            env.await(uiState) { it.freeStep == FreeStep.LOCATION_LIST }
            onScan(code)
            env.await(uiState) { it.freeStep == FreeStep.COUNT }
            onQuantityInputChange(quantity)
            freeConfirmQuantity()
        }

    @Test
    fun freeCountOfALocationBooksTheScannedArticle() {
        val env = StockStandIn()
        val vm = freeCountAtLocation(env, "R03-B-01", "TL-100", "7")
        // The message names the article (TL-100 is "Teelichter 100 Stück") and the quantity its
        // stock was set to, 7.
        assertEquals("Teelichter 100 Stück: Bestand gesetzt auf 7",
            env.await(vm.uiState) { it.freeStep == FreeStep.LOCATION_LIST && it.infoMessage != null }.infoMessage)
        assertEquals(7, StockStandIn.stock("a6", "w1", "R03-B-01"))
    }

    @Test
    fun secondCountWeighsTheBatchesAlreadyTaken() {
        val env = StockStandIn()
        // Set before loadOpenStocktakes, so the stocktakes are loaded with w2 as the active
        // warehouse.
        env.warehouses.setActiveById("w2")
        val vm = StocktakeViewModel(env.scanner, env.keys, env.api, env.sounds, env.warehouses)
        vm.loadOpenStocktakes()
        vm.openStocktake(env.await(vm.uiState) { it.stocktakes.isNotEmpty() }.stocktakes.single())
        env.await(vm.uiState) { it.currentItem != null }
        // Expected 12 (threshold 10 %): 11 and then 1 make 12, so neither batch asks for a second count.
        listOf("11", "1").forEach { qty ->
            if (qty == "1") vm.addAnotherBatch() else vm.onScan("4012345000011")
            vm.onQuantityInputChange(qty)
            vm.confirmQuantity()
            // After each quantity the flow moves to the expiry step; a request for a second count
            // would show here as a different step.
            assertEquals(CountStep.EXPIRY, vm.uiState.value.countStep)
            vm.onExpiryInputChange("2027-08-31")
            vm.confirmExpiry()
        }
    }

    @Test
    fun freeCountRetriedAfterAFailedBookingSetsTheCountOnce() {
        val env = StockStandIn()
        val vm = freeCountAtLocation(env, "R01-A-01", "4012345000011", "5")
        vm.onExpiryInputChange("2027-08-31")
        // The article asks for an expiry before its batches are finished.
        vm.freeConfirmExpiry()
        // A warehouse the server does not know makes the first booking fail.
        env.warehouses.setActive(MdeWarehouse(id = "w-gone", name = "Gone"))
        vm.freeFinishArticleBatches()
        // Waits until the failed booking has ended and its error is shown before the retry.
        env.await(vm.uiState) { it.errorMessage != null && !it.freeBooking }
        env.warehouses.setActiveById("w1")
        vm.freeFinishArticleBatches()
        env.await(vm.uiState) { it.freeStep == FreeStep.LOCATION_LIST && it.infoMessage != null }
        // After the retry, a1 at R01-A-01 holds the counted 5.
        assertEquals(5, StockStandIn.stock("a1", "w1", "R01-A-01"))
    }
}
