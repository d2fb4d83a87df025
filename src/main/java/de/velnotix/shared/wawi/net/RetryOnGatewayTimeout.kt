package de.velnotix.shared.wawi.net

import java.io.IOException
import kotlinx.coroutines.delay
import retrofit2.Response

/**
 * Wiederholt `call` mit Backoff bei 502/503/504 und bei
 * Netzwerk-/Verbindungsfehlern (IOException), hoechstens [maxAttempts] Versuche.
 *
 * [onRetry] wird vor jedem weiteren Versuch mit (nächster Versuch, maximale
 * Versuche) aufgerufen, [onGaveUp] wenn nichts mehr kommt, mit dem letzten
 * Versuch und der GESAMTEN bisher erfolgten Wartezeit in ms.
 */
suspend fun <T> retryOnGatewayTimeout(
    maxAttempts: Int = 5,
    onRetry: (attempt: Int, maxAttempts: Int) -> Unit = { _, _ -> },
    onGaveUp: (attempt: Int, waitedMs: Long) -> Unit = { _, _ -> },
    call: suspend () -> Response<T>,
): Response<T> {
    var waitedMs = 0L
    var attempt = 0
    while (true) {
        // With maxAttempts of 1 or less, the call runs once and is never retried.
        attempt++
        val response = try {
            call()
        } catch (e: IOException) {
            if (attempt >= maxAttempts) {
                onGaveUp(attempt, waitedMs)
                throw e
            }
            // The callback gets the number of the next attempt, not the failed one.
            onRetry(attempt + 1, maxAttempts)
            // waitedMs counts only backoff delays, not call time. Five failed attempts give
            // 500+1000+2000+4000 = 7500 ms.
            waitedMs += backoffMs(attempt)
            delay(backoffMs(attempt))
            continue
        }
        when (response.code()) {
            502, 503, 504 -> {
                if (attempt >= maxAttempts) {
                    onGaveUp(attempt, waitedMs)
                    // After the last attempt the 5xx response is returned, not thrown.
                    return response
                }
                onRetry(attempt + 1, maxAttempts)
                waitedMs += backoffMs(attempt)
                delay(backoffMs(attempt))
            }
            else -> return response
        }
    }
}

// 0,5s, 1s, 2s, 4s, danach gedeckelt auf 4s
private fun backoffMs(attempt: Int): Long = (500L shl attempt - 1).coerceAtMost(4_000L)
