package com.velnotix.wms.data

import android.media.AudioManager
import android.media.ToneGenerator
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Plays short audio feedback using [ToneGenerator] — one beep confirms a normal scan, two tones
 * confirm a booking, two error tones warn of an error.
 *
 * ToneGenerator is lazily initialized on first use and held until [cleanup] releases it.
 */
@Singleton
class SoundFeedback @Inject constructor() {

    private var tone: ToneGenerator? = null

    private fun ensureTone(): ToneGenerator? {
        if (tone != null) return tone
        // On failure tone stays null, callers skip the sound silently, and the next call tries
        // again.
        tone = runCatching { ToneGenerator(AudioManager.STREAM_MUSIC, VOLUME) }.getOrNull()
        return tone
    }

    /** Short beep — normal successful barcode scan. */
    fun scanSuccess() {
        ensureTone()?.runCatching {
            startTone(ToneGenerator.TONE_PROP_BEEP, 120)
        }
    }

    /** Distinctive two-tone — booking completed (the "job done" moment). */
    fun bookingComplete() {
        val t = ensureTone() ?: return
        runCatching {
            t.startTone(ToneGenerator.TONE_PROP_BEEP2, 150)
            // Second tone plays after a short delay on a background thread.
            Thread {
                runCatching {
                    // The first tone lasts 150 ms, so this leaves a 30 ms gap before the second.
                    Thread.sleep(180)
                    // If cleanup() released t meanwhile, this throws and runCatching swallows it.
                    t.startTone(ToneGenerator.TONE_PROP_ACK, 250)
                }
            }.start()
        }
    }

    /** Two error tones — unknown barcode, invalid input, etc. */
    fun error() {
        val t = ensureTone() ?: return
        runCatching {
            t.startTone(ToneGenerator.TONE_SUP_ERROR, 400)
            Thread {
                runCatching {
                    // This gives a 400 ms tone, a 30 ms gap, then a 400 ms tone.
                    Thread.sleep(430)
                    t.startTone(ToneGenerator.TONE_SUP_ERROR, 400)
                }
            }.start()
        }
    }

    /** Release the ToneGenerator's audio session. Safe to call multiple times. */
    fun cleanup() {
        runCatching { tone?.release() }
        // Cleared so the next sound builds a fresh generator instead of using the released one.
        tone = null
    }

    companion object {
        private const val VOLUME = 80
    }
}
