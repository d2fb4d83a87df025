package com.velnotix.wms.ui.stocktake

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
class StocktakeViewModelTest {
    companion object {
        @BeforeClass @JvmStatic fun start() = StockStandIn.startServer()
    }

    @Test
    fun countIsSavedAndCompletedDespiteOpenItems() {
        val env = StockStandIn()
        val vm = StocktakeViewModel(env.scanner, env.keys, env.api, env.sounds, env.warehouses)
        vm.loadOpenStocktakes()
        vm.openStocktake(env.await(vm.uiState) { it.stocktakes.isNotEmpty() }.stocktakes.single())
        env.await(vm.uiState) { it.currentItem != null }
        vm.onScan("R01-A-01")
        // Another item's article: the jump still asks for that item's location first.
        vm.onScan("4012345000073")
        assertEquals(CountStep.LOCATION, vm.uiState.value.countStep)
        assertEquals("R02-B-01", vm.uiState.value.currentItem!!.storageLocationCode)
        vm.onScan("R02-B-01")
        vm.onScan("4012345000073")
        vm.onQuantityInputChange("148")
        vm.confirmQuantity()
        env.await(vm.uiState) { s -> s.items.any { it.countedQuantity == 148 } && !s.hasUnsavedCounts && !s.saving }

        vm.requestComplete()
        assertTrue(vm.uiState.value.showIncompleteWarning)
        vm.confirmCompleteDespiteOpenItems()
        assertEquals("completed", env.await(vm.uiState) { it.step == StocktakeStep.COMPLETED }.completedStatus)
        assertEquals(148, StockStandIn.stock("a4", "w1", "R02-B-01"))
    }

    @Test
    fun freeCountOfALocationBooksTheScannedArticle() {
        val env = StockStandIn()
        val vm = StocktakeViewModel(env.scanner, env.keys, env.api, env.sounds, env.warehouses)
        vm.startFreeCount()
        vm.freeChooseLocationEntry()
        vm.freeSelectLocation("R03-B-01")
        env.await(vm.uiState) { it.freeStep == FreeStep.LOCATION_LIST }
        vm.onScan("TL-100")
        env.await(vm.uiState) { it.freeStep == FreeStep.COUNT }
        vm.onQuantityInputChange("7")
        vm.freeConfirmQuantity()
        assertEquals("Teelichter 100 Stück: Bestand gesetzt auf 7",
            env.await(vm.uiState) { it.freeStep == FreeStep.LOCATION_LIST && it.infoMessage != null }.infoMessage)
        assertEquals(7, StockStandIn.stock("a6", "w1", "R03-B-01"))
    }
}
