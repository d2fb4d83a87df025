package de.velnotix.shared.bisprint

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import de.velnotix.shared.wawi.PrintJobAckRequest
import de.velnotix.shared.wawi.WaWiApiService
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext

/**
 * Orchestriert den Print-Job-Lifecycle zwischen Backend und Drucker.
 *
 * Aufgaben:
 *  - Settings: BISPrint-Relay an/aus.
 *  - Pull: [WaWiApiService.getPendingPrintJobs] → in Queue.
 *  - Process: pending Jobs an den [PrintJobSink] geben, Ergebnis verarbeiten.
 *  - Ack: Backend-Status updaten (completed/failed).
 *  - Cleanup: alte erledigte Jobs LÖSCHEN, fehlgeschlagene Jobs nach 30 Tagen auch.
 */
@Singleton
class PrintJobRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    private val printJobDao: PrintJobDao,
    private val waWiApiService: WaWiApiService,
    private val printJobSink: PrintJobSink,
) {

    /**
     * lazy so the preferences file is opened on first use, not at injection.
     */
    private val prefs: SharedPreferences by lazy {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    /** Jobs left in printing by an earlier process are put back to pending once per process. */
    private val staleRecovered = AtomicBoolean(false)

    /**
     * BISPrint-Relay an oder aus.
     *
     * Default = `false`.
     */
    fun isRelayEnabled(): Boolean = prefs.getBoolean(KEY_RELAY_ENABLED, false)

    fun setRelayEnabled(enabled: Boolean) {
        // apply writes in the background, but isRelayEnabled sees the new value immediately.
        prefs.edit().putBoolean(KEY_RELAY_ENABLED, enabled).apply()
        Log.i(TAG, "BISPrint-Relay umgeschaltet: enabled=$enabled")
    }

    fun observePendingCount(): Flow<Int> = printJobDao.observePendingCount()
    fun observeFailedCount(): Flow<Int> = printJobDao.observeFailedCount()

    /** Earliest createdAt of pending jobs — Unix millis, or null if queue is empty. */
    fun observeOldestPendingCreatedAt(): Flow<Long?> = printJobDao.observeOldestPendingCreatedAt()

    /** Fehlgeschlagene Jobs zurück auf pending setzen. */
    suspend fun requeueFailedJobs(): Int = printJobDao.requeueFailed()

    /**
     * Holt neue Jobs vom Backend und legt sie in der lokalen Queue ab.
     * Nicht parsebare Jobs werden übersprungen.
     *
     * @return [PullOutcome] mit der Anzahl der geparsten und an die Queue übergebenen Jobs.
     */
    suspend fun pullPendingJobs(): PullOutcome {
        if (!isRelayEnabled()) return PullOutcome.Disabled

        return try {
            val response = waWiApiService.getPendingPrintJobs(limit = 50)
            if (!response.isSuccessful) {
                val msg = "HTTP ${response.code()}"
                Log.w(TAG, "pullPendingJobs $msg: ${response.errorBody()?.string()}")
                return PullOutcome.Failure(msg)
            }
            // A missing body counts as a failure, while an empty job list counts as Empty.
            val list = response.body() ?: return PullOutcome.Failure("Leere Response")
            if (list.jobs.isEmpty()) return PullOutcome.Empty

            // A job whose payload cannot be decoded is dropped here. It is neither queued nor
            // acked.
            val entities = list.jobs.mapNotNull { dto ->
                try {
                    val bytes = Base64.decode(dto.payloadPngBase64, Base64.DEFAULT)
                    PrintJob(
                        id = dto.id,
                        documentType = dto.documentType,
                        copyNumber = dto.copyNumber,
                        widthPx = dto.widthPx,
                        heightPx = dto.heightPx,
                        paperWidthMm = dto.paperWidthMm,
                        payloadPng = bytes,
                    )
                } catch (e: Exception) {
                    Log.e(TAG, "Konnte Job ${dto.id} nicht parsen: ${e.message}")
                    null
                }
            }
            // The count covers every parsed entity handed to insertIfNew, including ones it does
            // not insert.
            printJobDao.insertIfNew(entities)
            Log.i(TAG, "pullPendingJobs: ${entities.size} neue Jobs in Queue")
            PullOutcome.Pulled(entities.size)
        } catch (e: Exception) {
            Log.e(TAG, "pullPendingJobs failed", e)
            // Falls back to the class name so the reason is never null.
            PullOutcome.Failure(e.message ?: e.javaClass.simpleName)
        }
    }

    /**
     * Bearbeitet bis zu [maxJobs] ausstehende Jobs aus der Queue: jeden Job an den Sink, dann
     * printed/failed markieren + an Backend acken.
     *
     * @return [ProcessOutcome] mit Statistik.
     */
    suspend fun processQueue(maxJobs: Int = 20): ProcessOutcome {
        // A disabled relay skips both the database and the sink.
        if (!isRelayEnabled()) return ProcessOutcome(0, 0, hasMorePending = false)

        if (staleRecovered.compareAndSet(false, true)) {
            printJobDao.getByStatus(PrintJob.STATUS_PRINTING, limit = maxJobs).forEach { printJobDao.updateStatus(it.id, PrintJob.STATUS_PENDING) }
        }

        val pending = printJobDao.getByStatus(PrintJob.STATUS_PENDING, limit = maxJobs)
        if (pending.isEmpty()) return ProcessOutcome(0, 0, hasMorePending = false)

        var ok = 0
        var failed = 0
        for (job in pending) {
            val outcome = printOne(job)
            if (outcome) ok++ else failed++
            // Bei erstem Fehler stoppen — der nächste Process-Zyklus versucht es erneut.
            if (!outcome) break
        }
        // This is checked again after the loop because a job that failed below the retry limit
        // goes back to pending. So hasMorePending can be true only because of that job, and
        // calling again at once retries it straight away.
        val remaining = printJobDao.getByStatus(PrintJob.STATUS_PENDING, limit = 1).isNotEmpty()
        return ProcessOutcome(printed = ok, failed = failed, hasMorePending = remaining)
    }

    private suspend fun printOne(job: PrintJob): Boolean {
        // The job is set to printing before the sink call. A cancelled call puts it back to
        // pending, and one left in printing by an ended process is put back by processQueue.
        printJobDao.updateStatus(job.id, PrintJob.STATUS_PRINTING)
        val result = try {
            printJobSink.printJob(job)
        } catch (e: CancellationException) {
            withContext(NonCancellable) { printJobDao.updateStatus(job.id, PrintJob.STATUS_PENDING) }
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "PrintJobSink warf Exception für ${job.id}", e)
            recordFailure(job, "Drucker-Exception: ${e.message}")
            // This returns early, so a sink exception never reaches the when. It goes through the
            // same retry counting as an Error result.
            return false
        }

        return when (result) {
            is PrintJobResult.Success -> {
                // The job is marked completed locally before the ack. A failed ack is only logged,
                // so local state never depends on the backend.
                printJobDao.markCompleted(job.id)
                ackToBackend(job, success = true, errorMessage = null)
                true
            }
            is PrintJobResult.Error -> {
                recordFailure(job, result.message)
                false
            }
            is PrintJobResult.RequiresPermission -> {
                recordFailure(job, "Berechtigung fehlt: ${result.permission}")
                false
            }
        }
    }

    private suspend fun recordFailure(job: PrintJob, error: String) {
        val newRetryCount = job.retryCount + 1
        // newRetryCount comes from the job as it was loaded. With MAX_RETRY_ATTEMPTS = 5, a job
        // loaded with retryCount 4 fails for good on this attempt, and only then is the backend
        // acked.
        if (newRetryCount >= MAX_RETRY_ATTEMPTS) {
            printJobDao.markFailed(job.id, PrintJob.STATUS_FAILED, error)
            ackToBackend(job, success = false, errorMessage = error)
            Log.w(TAG, "Job ${job.id} endgültig failed nach ${newRetryCount} Versuchen: $error")
        } else {
            // zurück auf pending → wird im nächsten Process-Tick erneut versucht
            printJobDao.markFailed(job.id, PrintJob.STATUS_PENDING, error)
            Log.i(TAG, "Job ${job.id} fehlgeschlagen ($newRetryCount/$MAX_RETRY_ATTEMPTS), wird retried: $error")
        }
    }

    /**
     * Best-effort-Ack ans Backend. Fehler werden nur geloggt.
     */
    private suspend fun ackToBackend(job: PrintJob, success: Boolean, errorMessage: String?) {
        try {
            val resp = waWiApiService.ackPrintJob(
                jobId = job.id,
                request = PrintJobAckRequest(
                    status = if (success) "completed" else "failed",
                    errorMessage = errorMessage,
                ),
            )
            if (!resp.isSuccessful) {
                Log.w(TAG, "ackPrintJob ${job.id} HTTP ${resp.code()} (nicht kritisch)")
            }
        } catch (e: Exception) {
            Log.w(TAG, "ackPrintJob ${job.id} warf Exception (nicht kritisch): ${e.message}")
        }
    }

    /**
     * Bereinigt alte Jobs aus der Queue:
     *  - `completed` älter als 7 Tage → DELETE FROM
     *  - `failed` älter als 30 Tage → DELETE FROM
     *
     * `printing` und `pending` werden hier nicht gelöscht.
     */
    suspend fun cleanupOld() {
        val now = System.currentTimeMillis()
        // The cutoff is now minus 604,800,000 ms, which is 7 days.
        val removedCompleted = printJobDao.cleanupCompletedBefore(now - COMPLETED_RETENTION_MS)
        val removedFailed = printJobDao.cleanupFailedBefore(now - FAILED_RETENTION_MS)
        if (removedCompleted + removedFailed > 0) {
            Log.d(TAG, "Cleanup: $removedCompleted completed + $removedFailed failed Jobs entfernt")
        }
    }

    data class ProcessOutcome(
        val printed: Int,
        val failed: Int,
        /** Wenn true: weitere Jobs warten — der Caller kann direkt nochmal [processQueue] aufrufen. */
        val hasMorePending: Boolean,
    )

    sealed class PullOutcome {
        data object Disabled : PullOutcome()
        data object Empty : PullOutcome()
        data class Pulled(val count: Int) : PullOutcome()
        data class Failure(val reason: String) : PullOutcome()
    }

    companion object {
        private const val TAG = "PrintJobRepo"
        private const val PREFS_NAME = "bisprint_relay"
        private const val KEY_RELAY_ENABLED = "relay_enabled"

        const val MAX_RETRY_ATTEMPTS = 5

        private const val COMPLETED_RETENTION_MS = 7L * 24 * 3600 * 1000   // 7 Tage
        /**
         * 30 days is 2,592,000,000 ms, which is above Int.MAX_VALUE (2,147,483,647). That is why
         * the literal is a Long.
         */
        private const val FAILED_RETENTION_MS = 30L * 24 * 3600 * 1000     // 30 Tage
    }
}
