/*
 * Resends pack completions that were stored for later. doWork reads every pending row, turns it
 * into a request with toRequest, and sends it to completeMdePack. A row is deleted only after a
 * successful response whose body has success set, and its labels are printed after that. Any other
 * outcome, including an exception, records the attempt on the row and makes the run end in a
 * retry. runOnce enqueues the worker under one unique name with a network constraint and
 * exponential backoff.
 */
package com.velnotix.wms.work

import android.content.Context
import android.util.Log
import androidx.hilt.work.HiltWorker
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.velnotix.wms.data.db.PendingPackCompletion
import com.velnotix.wms.data.db.PendingPackCompletionDao
import com.velnotix.wms.data.printing.LabelPrinter
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import de.velnotix.shared.wawi.MdePackCompleteRequest
import de.velnotix.shared.wawi.MdePackPhotoRefDto
import de.velnotix.shared.wawi.WaWiApiService
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holt vorgemerkte Pack-Abschlüsse nach: jeder gespeicherte [PendingPackCompletion] wird mit
 * seiner eigenen clientRequestId erneut gesendet (der Server erkennt einen schon ausgeführten
 * Abschluss daran). Erfolg → Zeile löschen und Labels drucken; Fehler → Versuch vermerken, später
 * erneut.
 */
@HiltWorker
class PackCompletionWorker @AssistedInject constructor(
    @Assisted appContext: Context,
    @Assisted workerParams: WorkerParameters,
    private val dao: PendingPackCompletionDao,
    private val api: WaWiApiService,
    private val labelPrinter: LabelPrinter,
) : CoroutineWorker(appContext, workerParams) {

    override suspend fun doWork(): Result {
        // Counts the rows that failed in this run. Any count above zero turns the result into a
        // retry.
        var failed = 0
        // Rows are sent one after another, and a failing row does not stop the ones after it.
        for (row in dao.getPending()) {
            // null means the row succeeded. Any other value is the message stored with the
            // attempt.
            val error = try {
                val resp = api.completeMdePack(row.orderId, row.toRequest())
                val body = resp.body()
                if (resp.isSuccessful && body != null && body.success) {
                    // The row is deleted before printing, so a failed print leaves no pending row
                    // and does not resend the completion.
                    dao.delete(row.clientRequestId)
                    val labels = body.packages.mapNotNull { it.labelBase64 }
                    // Per-package labels come first, with null entries dropped: packages [A, null,
                    // B] print A and B. Only when no package carries a label is the top-level
                    // label printed, and if that is null too, an empty list is passed. Print
                    // errors are swallowed and do not count as failures.
                    runCatching { labelPrinter.printAll(labels.ifEmpty { listOfNotNull(body.labelBase64) }) }
                    Log.i(TAG, "Abschluss ${row.orderNumber ?: row.orderId} nachgeholt")
                    null
                } else {
                    // With no error text in the body, the HTTP code is stored, e.g. "HTTP 503". A
                    // response with success false and no error gives "HTTP 200".
                    body?.error ?: "HTTP ${resp.code()}"
                }
            } catch (e: Exception) {
                // Exceptions from the call, and from the JSON parsing in toRequest, become a
                // stored message instead of ending the loop.
                e.message ?: e.toString()
            }
            if (error != null) {
                failed++
                Log.w(TAG, "Abschluss ${row.orderId} fehlgeschlagen: $error")
                // The attempt is recorded under the same clientRequestId that the next run will
                // send again.
                dao.markAttempt(row.clientRequestId, error)
            }
        }
        // Successful rows were deleted above, so a retry sends only the rows still pending.
        return if (failed > 0) Result.retry() else Result.success()
    }

    companion object {
        private const val TAG = "PackCompletionWorker"
        const val ONE_TIME_WORK_NAME = "pack_completion_oneshot"

        /** Runs once as soon as the device is online; a later call queues behind a running one. */
        fun runOnce(context: Context) {
            // Under EXPONENTIAL the 30-second initial delay doubles with each retry: 30, 60, 120
            // seconds and so on.
            val request = OneTimeWorkRequest.Builder(PackCompletionWorker::class.java)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
            WorkManager.getInstance(context)
                .enqueueUniqueWork(ONE_TIME_WORK_NAME, ExistingWorkPolicy.APPEND_OR_REPLACE, request)
        }
    }
}

/** The stored row as the completion call; photos are stored as `[{"key","slot"}]`. */
internal fun PendingPackCompletion.toRequest(): MdePackCompleteRequest {
    // A null photoKeysJson gives an empty list, not null. A missing slot defaults to 1, while a
    // missing key makes getString throw. For example, [{"key":"a"}] becomes key a, slot 1.
    val photos = photoKeysJson?.let { json ->
        val arr = JSONArray(json)
        (0 until arr.length()).map { i ->
            val o: JSONObject = arr.getJSONObject(i)
            MdePackPhotoRefDto(key = o.getString("key"), slot = o.optInt("slot", 1))
        }
    } ?: emptyList()
    // Unlike photos, a null confirmedNonCollectableJson stays null in the request. An empty JSON
    // array gives an empty list.
    val nonCollectable = confirmedNonCollectableJson?.let { json ->
        val arr = JSONArray(json)
        (0 until arr.length()).map { arr.getString(it) }
    }
    return MdePackCompleteRequest(
        carrier = carrier,
        weightKg = weightKg,
        shipMode = shipMode,
        photoKey = photoKey,
        photos = photos,
        clientRequestId = clientRequestId,
        confirmedNonCollectable = nonCollectable,
        partialConfirmed = partialConfirmed,
    )
}
