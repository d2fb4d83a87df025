package com.velnotix.wms.ui.returns

import android.app.Application
import android.graphics.Bitmap
import com.velnotix.wms.ui.StockStandIn
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ReturnAcceptanceViewModelTest {
    companion object {
        @BeforeClass @JvmStatic fun start() = StockStandIn.startServer()
    }

    @Test
    fun returnWithADamagedLineIsBookedWithAPhoto() {
        val env = StockStandIn()
        val vm = ReturnAcceptanceViewModel_Factory.newInstance(env.scanner, env.keys, env.api, env.sounds, env.warehouses)

        vm.onIdentifierInputChange("RT-0000")
        vm.submitIdentifier()
        // The error is awaited only once searching is false, so the check sees the final lookup
        // result.
        assertEquals("Retoure nicht gefunden: RT-0000", env.await(vm.uiState) { !it.searching && it.errorMessage != null }.errorMessage)

        vm.onIdentifierInputChange("RT-2026-0101")
        vm.submitIdentifier()
        val detail = env.await(vm.uiState) { it.step == ReturnStep.DETAIL }
        // The return has two lines, and only ri-2 is changed below.
        assertEquals(listOf("ri-1", "ri-2"), detail.lines.map { it.itemId })
        vm.updateLineCondition("ri-2", ReturnCondition.DAMAGED)
        vm.updateLineNotes("ri-2", "Tube geplatzt")
        // Booking comes after the upload count reaches 1, so the photo is attached on the server.
        vm.uploadPhoto(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888))
        env.await(vm.uiState) { it.photoUploadCount == 1 }
        vm.book()
        assertEquals(true, env.await(vm.uiState) { it.step == ReturnStep.COMPLETED }.lastResultSuccess)

        val stored = synchronized(StockStandIn.server.state) { StockStandIn.server.state.returns.first { it.id == "r1" } }
        assertEquals("received", stored.status)
        // ri-1 is not touched and is stored with the condition good.
        assertEquals(listOf("good", "damaged"), stored.items.map { it.conditionReceived })
        assertEquals("Tube geplatzt", stored.items[1].conditionNotes)
        assertEquals(1, stored.photos.size)
    }

    @Test
    fun aRefusedBookingKeepsTheEdits() {
        val env = StockStandIn()
        val vm = ReturnAcceptanceViewModel_Factory.newInstance(env.scanner, env.keys, env.api, env.sounds, env.warehouses)
        // The return is closed on the server before lookup, so the lookup still opens it but the
        // booking is refused.
        synchronized(StockStandIn.server.state) { StockStandIn.server.state.returns.first { it.id == "r2" }.status = "closed" }
        vm.onIdentifierInputChange("RT-2026-0102")
        vm.submitIdentifier()
        env.await(vm.uiState) { it.step == ReturnStep.DETAIL }
        vm.updateLineQuantity("ri-3", -1)
        vm.book()
        val after = env.await(vm.uiState) { !it.booking && it.lastResultSuccess == false }
        assertEquals(ReturnStep.DETAIL, after.step)
        // The quantity edit is expected to survive the refused booking as quantityReceived 1.
        assertEquals(1, after.lines.single().quantityReceived)
    }
}
