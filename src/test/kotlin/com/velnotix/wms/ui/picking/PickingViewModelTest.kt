package com.velnotix.wms.ui.picking

import android.app.Application
import com.velnotix.wms.ui.StockStandIn
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PickingViewModelTest {
    companion object {
        @BeforeClass @JvmStatic fun start() = StockStandIn.startServer()
    }

    @Test
    fun listTakenElsewhereIsRefusedThenOpenedAndPicked() {
        val env = StockStandIn()
        val vm = PickingViewModel(env.scanner, env.keys, env.api, env.sounds, env.warehouses)
        // The list object is kept, so later lock changes and quantity reads go to the same server
        // record.
        val list = synchronized(StockStandIn.server.state) { StockStandIn.server.state.pickLists.first { it.id == "pl1" } }

        // Another device holds the list: the server's 409 gives the code's text.
        synchronized(StockStandIn.server.state) { list.lockDeviceId = "other-device" }
        vm.openPickList("pl1")
        assertEquals("Liste wird gerade an einem anderen Gerät bearbeitet.", env.await(vm.uiState) { it.error != null }.error)

        synchronized(StockStandIn.server.state) { list.lockDeviceId = null }
        // The error is cleared before the list is opened again, so the next wait does not stop on
        // the old message.
        vm.clearMessage()
        vm.openPickList("pl1")
        env.await(vm.uiState) { it.step == PickingStep.PICKING }
        // a4 (2 open) on R02-B-01: station scan, then check-in scan and confirming scan of the article.
        vm.selectItem(1)
        vm.onScan("R02-B-01")
        vm.onScan("4012345000073")
        vm.onScan("4012345000073")
        val after = env.await(vm.uiState) { !it.busy && it.items[1].pickedQty == 1 }
        assertEquals(1, after.items[1].required - after.items[1].pickedQty)
        assertEquals(1, synchronized(StockStandIn.server.state) { list.items.first { it.articleId == "a4" }.quantityPicked })
        // One picked piece is booked against the location's stock.
        assertEquals(149, StockStandIn.stock("a4", "w1", "R02-B-01"))

        // One piece open, less than the bundle of 25: the bundle code scanned twice books that piece, not 25.
        vm.onScan("4012345000097")
        vm.onScan("4012345000097")
        env.await(vm.uiState) { !it.busy && it.items[1].pickedQty == 2 }
        assertEquals(2, synchronized(StockStandIn.server.state) { list.items.first { it.articleId == "a4" }.quantityPicked })
        assertEquals(148, StockStandIn.stock("a4", "w1", "R02-B-01"))
    }
}
