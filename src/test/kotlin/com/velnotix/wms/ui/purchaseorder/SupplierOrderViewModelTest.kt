package com.velnotix.wms.ui.purchaseorder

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
class SupplierOrderViewModelTest {
    companion object {
        @BeforeClass @JvmStatic fun start() = StockStandIn.startServer()
    }

    @Test
    fun batchTrackedLineIsReceivedInPartThenInFull() {
        val env = StockStandIn()
        val vm = SupplierOrderViewModel_Factory.newInstance(env.scanner, env.keys, env.api, env.sounds, env.warehouses)
        // A lambda, so each call reads the order again under the state lock instead of keeping a
        // snapshot.
        val order = { synchronized(StockStandIn.server.state) { StockStandIn.server.state.supplierOrders.first { it.id == "so2" } } }
        val stockBefore = StockStandIn.stock("a2", "w1")

        vm.onIdentifierInputChange("BE-0000")
        vm.submitIdentifier()
        assertTrue(env.await(vm.uiState) { !it.searching && it.errorMessage != null }.errorMessage!!.startsWith("Keine offene Bestellung"))

        // First 10 pieces leave the order partially received, then 14 more make it received.
        for ((qty, status) in listOf(10 to "partially_received", 14 to "received")) {
            vm.onIdentifierInputChange("BE-2026-0502")
            vm.submitIdentifier()
            val line = env.await(vm.uiState) { it.step == SupplierOrderStep.DETAIL }.lines.single()
            // Lines start at 0 and carry the article's tracking flags, also when changed with +/-.
            assertEquals(0, line.captureQuantity)
            assertTrue(line.requiresBatch && line.requiresExpiry)
            vm.updateLineQuantity(line.itemId, qty)
            vm.book()
            // The refusal is read without waiting, so book() sets this error before returning.
            assertEquals("Tracking-Daten fehlen — bitte alle markierten Positionen vervollständigen", vm.uiState.value.errorMessage)
            vm.updateTracking(line.itemId, "2027-06-30", "L-77", "A-01-01", emptyList())
            vm.book()
            env.await(vm.uiState) { it.step == SupplierOrderStep.COMPLETED }
            assertEquals(status, order().status)
            // startNext returns the view model to the lookup step for the next round.
            vm.startNext()
        }
        // The two rounds add 10 + 14 = 24 pieces to stock, while the line's received total ends at
        // 40.
        assertEquals(40, order().items.single().receivedQuantity)
        assertEquals(stockBefore + 24, StockStandIn.stock("a2", "w1"))
    }
}
