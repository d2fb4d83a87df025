/*
 * Replays a stored pack completion through PackCompletionWorker against StockStandIn's server. The
 * worker is built by the app's own worker factory, so its dependencies are the app's. A row goes
 * into the pending table through the same DatabaseModule functions the app uses, the worker runs
 * once, and then the table and the order's status are checked. With a saved login the row is sent
 * and removed and the run succeeds. Without a login the server answers 401, the row keeps the
 * attempt and the error, and the run asks to be retried.
 */
package com.velnotix.wms.work

import com.velnotix.wms.ui.StockStandIn
import androidx.test.core.app.ApplicationProvider
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.google.gson.Gson
import com.velnotix.wms.WmsApplication
import com.velnotix.wms.data.db.PendingPackCompletion
import de.velnotix.shared.wawi.MdePackAddPackageRequest
import de.velnotix.shared.wawi.MdePackPackageItemDto
import de.velnotix.shared.wawi.WaWiLoginRequest
import de.velnotix.shared.wawi.WaWiTokenManager
import de.velnotix.stubs.wawi.WaWiStubServer
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A stored pack completion replayed by the worker that the app's HiltWorkerFactory builds. */
@RunWith(RobolectricTestRunner::class)
@Config(application = WmsApplication::class)
class PackCompletionWorkerTest {
    companion object {
        private val server: WaWiStubServer get() = StockStandIn.server

        @BeforeClass @JvmStatic fun startServer() = StockStandIn.startServer()

        @AfterClass @JvmStatic fun stopServer() = server.stop()
    }

    private val app = ApplicationProvider.getApplicationContext<WmsApplication>()

    private fun worker(): ListenableWorker {
        // One single-thread executor serves as both the background executor and the task executor
        // of the parameters.
        val executor = Executors.newSingleThreadExecutor()
        // The parameters have empty input, no tags and run attempt 0. The progress and foreground
        // updaters throw, so a worker that used either would fail the test.
        val params = WorkerParameters(
            UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0, executor,
            Dispatchers.IO, WorkManagerTaskExecutor(executor), app.workerFactory, { _, _, _ -> error("no progress") }, { _, _, _ -> error("no foreground") },
        )
        // createWorker gives null for a class the factory does not build, and !! turns that into a
        // failure here.
        return app.workerFactory.createWorker(app, PackCompletionWorker::class.java.name, params)!!
    }

    /**
     * A fresh row has no attempts and no error yet; clientRequestId is "req-" plus the order id,
     * e.g. req-o3.
     */
    private fun row(orderId: String) = PendingPackCompletion(
        clientRequestId = "req-$orderId", orderId = orderId, orderNumber = null, carrier = "DHL", shipMode = "parcel",
        weightKg = 1.5, photoKey = null, confirmedNonCollectableJson = null, partialConfirmed = true,
        createdAt = 1L, lastAttemptAt = null, attempts = 0, lastError = null,
    )

    @Test
    fun sendsTheStoredCompletionAndRemovesTheRow() = runBlocking {
        // Logs in and saves the tokens for the worker's requests; the refusal test leaves this out
        // so the server answers 401.
        val login = app.api.login(WaWiLoginRequest("lager@velnotix.test", "lager123")).body()!!
        WaWiTokenManager(app, Gson()).saveTokens(login.accessToken!!, login.refreshToken!!, login.expiresIn!!)
        // Order o3 (partial shipment allowed) gets one package; its completion was stored while offline.
        app.api.addMdePackPackage("o3", MdePackAddPackageRequest(weightKg = 1.5, items = listOf(MdePackPackageItemDto(articleId = "a3", quantity = 1))))
        val dao = dao()
        dao.insertIfNew(row("o3"))

        // startWork returns a future, and get() blocks until the worker has finished.
        assertTrue(worker().startWork().get() is ListenableWorker.Result.Success)
        assertEquals(emptyList<PendingPackCompletion>(), dao.getPending())
        // After the replayed completion, o3 is "partial" on the server.
        assertEquals("partial", server.state.orders.first { it.id == "o3" }.status)
    }

    @Test
    fun refusedCompletionStaysWithItsAttemptAndRetries() = runBlocking {
        // Not logged in: the stand-in answers 401, the row records the attempt.
        val dao = dao()
        dao.insertIfNew(row("o3"))

        // A 401 gives Retry rather than failure, so the row is kept for another run.
        assertTrue(worker().startWork().get() is ListenableWorker.Result.Retry)
        val kept = dao.getPending().single()
        assertEquals(1, kept.attempts)
        // The row records the attempt count and the refusal's status text.
        assertEquals("HTTP 401", kept.lastError)
    }

    /**
     * Builds the database through DatabaseModule, as the app does, and takes the DAO from it.
     */
    private fun dao() = com.velnotix.wms.di.DatabaseModule.providePendingPackCompletionDao(
        com.velnotix.wms.di.DatabaseModule.provideWmsDatabase(app),
    )
}
