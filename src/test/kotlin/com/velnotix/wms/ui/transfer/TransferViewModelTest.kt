/*
 * Books a stock transfer through TransferViewModel against StockStandIn's server. It checks the
 * guard against an empty target, the server's refusal of an unknown warehouse, and the stock moved
 * from w1 to w2. The view model is built through its factory from the scanner, keys, api and
 * sounds, and warehouses are typed in by name.
 */
package com.velnotix.wms.ui.transfer

import android.app.Application
import com.velnotix.wms.ui.StockStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TransferViewModelTest {
    companion object {
        @BeforeClass @JvmStatic fun start() = StockStandIn.startServer()
    }

    @Test
    fun transferMovesStockAndWaitsForBothWarehouses() {
        val env = StockStandIn()
        val vm = TransferViewModel_Factory.newInstance(env.scanner, env.keys, env.api, env.sounds)
        val fromBefore = StockStandIn.stock("a4", "w1")
        val toBefore = StockStandIn.stock("a4", "w2")

        vm.addBarcode("4012345000073")
        // Two scans of the same barcode make one line of two units, as the success message "1
        // Zeilen, 2 Stück" shows.
        vm.addBarcode("4012345000073")
        vm.onFromWarehouseChange("HL")
        // Target still empty: nothing is sent.
        assertFalse(vm.uiState.value.canBook)
        // Because canBook is false, bookTransfer leaves both lastMessage and booking unchanged.
        vm.bookTransfer()
        assertEquals(null, vm.uiState.value.lastMessage)
        assertFalse(vm.uiState.value.booking)

        // A warehouse the server does not know: its refusal is shown.
        vm.onToWarehouseChange("XX")
        vm.bookTransfer()
        assertEquals("Buchung fehlgeschlagen: Ziellager „XX“ nicht gefunden",
            env.await(vm.uiState) { !it.booking && it.lastMessage?.startsWith("Buchung fehl") == true }.lastMessage)

        // The source "HL" resolves to w1 and this target to w2, as the stock checks below show.
        vm.onToWarehouseChange("Ladengeschäft")
        vm.bookTransfer()
        val done = env.await(vm.uiState) { it.lastTransferId != null }
        assertEquals("Umgebucht: 1 Zeilen, 2 Stück", done.lastMessage)
        assertEquals(fromBefore - 2, StockStandIn.stock("a4", "w1"))
        assertEquals(toBefore + 2, StockStandIn.stock("a4", "w2"))
    }
}
