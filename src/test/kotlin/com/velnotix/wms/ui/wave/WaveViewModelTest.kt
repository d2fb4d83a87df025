/*
 * Runs one pick wave end to end through WaveViewModel. Two orders are chosen and made into a wave,
 * their articles are booked in partial quantities, and completion hands both orders on to the
 * packing table. Each booking is awaited through pickedUnits, the running total of booked units.
 * The final order statuses are read straight from the server's state.
 */
package com.velnotix.wms.ui.wave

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
class WaveViewModelTest {
    companion object {
        @BeforeClass @JvmStatic fun start() = StockStandIn.startServer()
    }

    @Test
    fun waveOfTwoOrdersIsPickedInDeltasAndCompleted() {
        val env = StockStandIn()
        val vm = WaveViewModel(env.scanner, env.keys, env.api, env.sounds, env.warehouses)
        vm.startCreate()
        env.await(vm.uiState) { it.orders.isNotEmpty() }
        vm.toggleOrder("o1")
        vm.toggleOrder("o2")
        vm.createWave()
        // The wave takes scans only once it is in PICKING and no request is running.
        env.await(vm.uiState) { it.step == WaveStep.PICKING && !it.busy }

        // More than is open is refused before anything is sent.
        vm.onScan("4012345000073")
        vm.onQuantityChange("5")
        vm.bookCurrent()
        assertEquals("Nur noch 1 Stück offen.", vm.uiState.value.error)

        vm.onQuantityChange("1")
        vm.bookCurrent()
        // pickedUnits rises by the booked quantity, here 0 + 1 = 1, and distribution records which
        // order received it.
        val first = env.await(vm.uiState) { !it.busy && it.pickedUnits == 1 }
        assertEquals(listOf("AU-2026-1001" to 1), first.distribution.map { it.orderNumber to it.quantity })

        // The crate of six fills only the two that are open.
        vm.onScan("4012345000035")
        assertEquals("2", vm.uiState.value.current!!.quantityInput)
        vm.bookCurrent()
        env.await(vm.uiState) { !it.busy && it.pickedUnits == 3 }
        for ((code, qty) in listOf("4012345000042" to "1", "4012345000080" to "2")) {
            vm.onScan(code)
            vm.onQuantityChange(qty)
            // This is read before booking, so the wait checks for the rise by this quantity: 3 + 1
            // = 4, then 4 + 2 = 6.
            val before = vm.uiState.value.pickedUnits
            vm.bookCurrent()
            env.await(vm.uiState) { !it.busy && it.pickedUnits == before + qty.toInt() }
        }

        vm.completeWave()
        assertEquals("2 Auftrag/Aufträge stehen am Packtisch bereit.", env.await(vm.uiState) { it.step == WaveStep.DONE }.hint)
        // Both orders end as picked on the server, and the state object's monitor is held while
        // they are read.
        assertEquals(listOf("picked", "picked"), synchronized(StockStandIn.server.state) {
            StockStandIn.server.state.orders.filter { it.id in setOf("o1", "o2") }.map { it.status }
        })
    }
}
