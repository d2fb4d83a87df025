/*
 * Runs the print relay as a WorkManager background job. Each run checks whether the relay is
 * enabled, pulls pending jobs, processes up to 20 queued jobs and then cleans up old ones. The
 * repository holds all queue state, and the worker only turns the processing summary into a
 * WorkManager result. A failed pull is only logged, so processing still runs on whatever is
 * already queued locally. The scheduling helpers register a unique 15-minute periodic run or a
 * unique one-shot run.
 */
package de.velnotix.shared.bisprint

import android.content.Context
import android.util.Log
import androidx.hilt.work.HiltWorker
import androidx.work.BackoffPolicy
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import java.util.concurrent.TimeUnit

/**
 * Hintergrund-Worker für das Print-Relay. Holt offene Druckaufträge ab und
 * arbeitet die lokale Warteschlange ab.
 *
 * Zwei Läufe in einer Worker-Instanz:
 *  1. **pullPendingJobs** — holt neue offene Jobs
 *  2. **processQueue** — arbeitet lokale Aufträge ab.
 *
 * Periodisch (alle 15 min) oder einmalig ([runOnce]) einplanbar.
 */
@HiltWorker
class PrintJobWorker @AssistedInject constructor(
    @Assisted appContext: Context,
    @Assisted workerParams: WorkerParameters,
    private val printJobRepository: PrintJobRepository
) : CoroutineWorker(appContext, workerParams) {

    override suspend fun doWork(): Result {
        // An exception from the relay check, the pull or processing ends in retry, so WorkManager
        // re-runs the work after the request's backoff delay.
        return try {
            // A disabled relay counts as success, so no backoff builds up while it is switched
            // off.
            if (!printJobRepository.isRelayEnabled()) {
                Log.d(TAG, "Relay deaktiviert, überspringe.")
                return Result.success()
            }

            // 1) Warteschlange pollen
            when (val pulled = printJobRepository.pullPendingJobs()) {
                is PrintJobRepository.PullOutcome.Failure ->
                    Log.w(TAG, "Pull fehlgeschlagen: ${pulled.reason} — retry later")
                is PrintJobRepository.PullOutcome.Pulled ->
                    Log.i(TAG, "Pull: ${pulled.count} neue Jobs")
                else -> {}
            }

            // 2) Queue verarbeiten (bis zu 20 Jobs pro Tick)
            val processed = printJobRepository.processQueue(20)
            // Retry is returned only when both conditions hold: printed=18, failed=2,
            // morePending=true gives retry, while failed=2 with morePending=false gives success.
            Log.i(TAG, "Queue verarbeitet: printed=${processed.printed}, failed=${processed.failed}, morePending=${processed.hasMorePending}")

            // 3) Alte Jobs bereinigen
            try {
                // Cleanup has its own catch, so a cleanup error never turns an otherwise finished
                // run into a retry.
                printJobRepository.cleanupOld()
            } catch (e: Exception) {
                Log.w(TAG, "Cleanup alter Jobs fehlgeschlagen (non-critical): ${e.message}")
            }

            // 4) Wenn noch Jobs anstehen und in dieser Runde welche fehlgeschlagen sind, retry
            if (processed.hasMorePending && processed.failed > 0) Result.retry() else Result.success()
        } catch (e: Exception) {
            Log.e(TAG, "PrintJobWorker crashte", e)
            Result.retry()
        }
    }

    /**
     * The periodic and one-shot names differ, so both kinds of request can be enqueued at once,
     * each unique only under its own name.
     */
    companion object {
        private const val TAG = "PrintJobWorker"
        const val PERIODIC_WORK_NAME = "bisprint_relay_periodic"
        const val ONE_TIME_WORK_NAME = "bisprint_relay_oneshot"

        /**
         * Periodisch geplant (alle 15 min).
         * Pro Tick werden bis zu 20 Jobs abgearbeitet.
         */
        fun schedulePeriodic(context: Context) {
            // Fifteen minutes is WorkManager's minimum periodic interval, and the exponential
            // backoff starting at 30 seconds applies whenever doWork returns retry.
            val request = PeriodicWorkRequestBuilder<PrintJobWorker>(15, TimeUnit.MINUTES)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
            // With KEEP, calling this again leaves an existing periodic schedule untouched instead
            // of restarting it.
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(PERIODIC_WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
            Log.i(TAG, "Periodic PrintJobWorker registriert (15 min)")
        }

        fun cancelPeriodic(context: Context) {
            // This cancels only the periodic work, so a queued one-shot run still executes.
            WorkManager.getInstance(context).cancelUniqueWork(PERIODIC_WORK_NAME)
            Log.i(TAG, "Periodic PrintJobWorker abgemeldet")
        }

        fun runOnce(context: Context) {
            val request = OneTimeWorkRequest.Builder(PrintJobWorker::class.java)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10, TimeUnit.SECONDS)
                .build()
            // With KEEP, a call made while an earlier one-shot request is still pending or running
            // is ignored rather than queued twice.
            WorkManager.getInstance(context)
                .enqueueUniqueWork(ONE_TIME_WORK_NAME, ExistingWorkPolicy.KEEP, request)
            Log.d(TAG, "OneTime PrintJobWorker eingereiht")
        }
    }
}
