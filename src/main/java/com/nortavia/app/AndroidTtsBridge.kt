package com.nortavia.app

import android.content.Context
import android.speech.tts.TextToSpeech
import android.webkit.JavascriptInterface
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/**
 * JavaScript Interface for Voice Playback.
 * Bridges WebView calls to native Android TextToSpeech engine.
 */
class AndroidTtsBridge(private val context: Context) : TextToSpeech.OnInitListener {

    companion object {
        private const val TAG = "AndroidTtsBridge"
    }

    private var tts: TextToSpeech? = null
    private var ttsReady = false

    /**
     * Silent, continuously looping AudioTrack that keeps the audio output route open
     * between utterances. routeIdleRunnable releases it after a period without TTS activity.
     */
    private var routeKeeper: android.media.AudioTrack? = null
    private val routeKeeperLock = Any()
    private val routeIdleHandler = android.os.Handler(android.os.Looper.getMainLooper())
    private val routeIdleRunnable = Runnable { onRouteIdleTimer() }

    /** Idle timeout — 120s. Each speak()/speakQueue()/stop() resets the timer so
     *  routeKeeper stays alive for the entire playback session. Fires only after
     *  genuine inactivity. */
    private val ROUTE_IDLE_MS = 120_000L

    private fun ensureAudioRouteOpen() {
        synchronized(routeKeeperLock) {
            try {
                // Reset inactivity timer on every call.
                routeIdleHandler.removeCallbacks(routeIdleRunnable)
                // Timer and callbacks run on the main looper, while JavaScript interface calls
                // arrive on another thread, hence the lock around both.
                routeIdleHandler.postDelayed(routeIdleRunnable, ROUTE_IDLE_MS)

                // Start routeKeeper if not already playing (static buffer, looped).
                if (routeKeeper == null || routeKeeper?.playState != android.media.AudioTrack.PLAYSTATE_PLAYING) {
                    // Releases any stale track first so two keep-alive tracks never hold the sink
                    // at once.
                    releaseRouteKeeperLocked()
                    val sampleRate = 16_000
                    val frames = sampleRate // 1 second
                    val silence = ShortArray(frames)
                    val minBuf = android.media.AudioTrack.getMinBufferSize(
                        sampleRate,
                        android.media.AudioFormat.CHANNEL_OUT_MONO,
                        android.media.AudioFormat.ENCODING_PCM_16BIT
                    )
                    val track = android.media.AudioTrack.Builder()
                        .setAudioAttributes(
                            android.media.AudioAttributes.Builder()
                                .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                                .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SPEECH)
                                .build()
                        )
                        .setAudioFormat(
                            android.media.AudioFormat.Builder()
                                .setSampleRate(sampleRate)
                                .setEncoding(android.media.AudioFormat.ENCODING_PCM_16BIT)
                                .setChannelMask(android.media.AudioFormat.CHANNEL_OUT_MONO)
                                .build()
                        )
                        .setBufferSizeInBytes(maxOf(minBuf, silence.size * 2))
                        .setTransferMode(android.media.AudioTrack.MODE_STATIC)
                        .build()
                    // Write one second of silence and loop it indefinitely to keep the sink open.
                    track.write(silence, 0, silence.size)
                    // Loop end is exclusive in frames: 16,000 frames at 16 kHz replays exactly the
                    // one second written, and a count of -1 repeats it until stop() or release.
                    track.setLoopPoints(0, frames, -1)  // loop continuously; infinite loop keep-alive
                    track.play()
                    routeKeeper = track
                    android.util.Log.d(TAG, "route keeper STARTED (sink held open)")
                }
            } catch (e: Exception) {
                android.util.Log.e(TAG, "route keeper failed (non-fatal): ${e.message}")
            }
        }
    }

    /**
     * Called by routeIdleRunnable after the idle timeout.
     * Releases the keep-alive AudioTrack unless TTS is actively speaking.
     */
    private fun onRouteIdleTimer() {
        synchronized(routeKeeperLock) {
            try {
                // Releasing mid-utterance could drop the route under live speech, so release waits
                // until the engine reports it is idle.
                if (tts?.isSpeaking == true) {
                    // Still speaking — check again in 30s.
                    routeIdleHandler.postDelayed(routeIdleRunnable, 30_000L)
                } else {
                    releaseRouteKeeperLocked()
                    android.util.Log.d(TAG, "route keeper released (idle)")
                }
            } catch (e: Exception) {
                android.util.Log.e(TAG, "idle release failed: ${e.message}")
            }
        }
    }

    /**
     * Caller must hold routeKeeperLock; stop and release are each guarded so a failed stop still
     * releases and the field is always cleared.
     */
    private fun releaseRouteKeeperLocked() {
        try { routeKeeper?.stop() } catch (_: Exception) {}
        try { routeKeeper?.release() } catch (_: Exception) {}
        routeKeeper = null
    }

    /** First-utterance warmup flag: prevents double warmup. */
    private var queueWarmupDone = false

    init {
        tts = TextToSpeech(context, this)
    }

    override fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) {
            // Set default language to US English
            tts?.setLanguage(Locale.US)
            // Stays false on failure, so isAvailable() reports "false" and speak calls are
            // ignored.
            ttsReady = true
            android.util.Log.i(TAG, "TTS initialized successfully")
        } else {
            android.util.Log.e(TAG, "TTS initialization failed: status=$status")
        }
    }

    /**
     * Check if TTS engine is available and ready.
     */
    @JavascriptInterface
    fun isAvailable(): String {
        return ttsReady.toString()
    }

    /**
     * Get list of available TTS voices as JSON array.
     * Returns: [{"id":"voice_id","name":"voice_id","language":"en-US"}, ...]
     */
    @JavascriptInterface
    fun getVoices(): String {
        try {
            // Before the engine is ready the voice set may be null; an empty list is then
            // returned.
            val voices = tts?.voices ?: emptySet()
            val jsonArray = JSONArray()
            for (voice in voices) {
                // Filter out network voices (require internet)
                if (!voice.isNetworkConnectionRequired) {
                    val obj = JSONObject()
                    obj.put("id", voice.name)
                    obj.put("name", voice.name)
                    // A voice with no locale is listed with language "unknown" instead of being
                    // skipped.
                    obj.put("language", voice.locale?.toLanguageTag() ?: "unknown")
                    jsonArray.put(obj)
                }
            }
            return jsonArray.toString()
        } catch (e: Exception) {
            android.util.Log.e(TAG, "getVoices failed: ${e.message}")
            return "[]"
        }
    }

    /**
     * Check if TTS is currently speaking.
     */
    @JavascriptInterface
    fun isSpeaking(): String {
        return try {
            (tts?.isSpeaking == true).toString()
        } catch (e: Exception) {
            "false"
        }
    }

    /**
     * Speak text with the given speech rate.
     * Flushes the queue with a short silent warmup utterance, then queues the text.
     * @param text The text to speak (already preprocessed by frontend)
     * @param rate Speech rate multiplier (0.5 to 2.0)
     */
    @JavascriptInterface
    fun speak(text: String, rate: Float) {
        // Calls before onInit reports success are dropped silently, not queued.
        if (!ttsReady) return
        // Blank text returns before the route or timer is touched.
        if (text.isBlank()) return

        try {
            ensureAudioRouteOpen()   // keep the audio route open during TTS

            // Clamp rate to valid range
            val clampedRate = rate.coerceIn(0.5f, 2.0f)
            tts?.setSpeechRate(clampedRate)

            // Warmup: a 300ms silent utterance that flushes anything queued before the text.
            android.util.Log.d(TAG, "speak() warmup: playSilentUtterance(300ms, QUEUE_FLUSH)")
            // QUEUE_FLUSH discards anything still queued, so speak() always replaces earlier
            // speech; the text is then added behind the silence.
            tts?.playSilentUtterance(300L, TextToSpeech.QUEUE_FLUSH, "nortavia_warmup")

            // Queue the text after the warmup.
            tts?.speak(text, TextToSpeech.QUEUE_ADD, null, "nortavia_utterance")
            // Marks the warmup as played so a following speakQueue() call does not add a second
            // silence.
            queueWarmupDone = true
        } catch (e: Exception) {
            android.util.Log.e(TAG, "speak failed: ${e.message}")
        }
    }

    /**
     * Queue text for sequential playback without stopping current speech.
     * queueWarmupDone is reset by stop(), so a warmup is played again after a stop.
     * Each queued utterance gets a unique utterance ID.
     */
    @JavascriptInterface
    fun speakQueue(text: String, rate: Float) {
        if (!ttsReady) return
        if (text.isBlank()) return

        try {
            ensureAudioRouteOpen()   // keep the audio route open during TTS

            // Clamp rate to valid range
            val clampedRate = rate.coerceIn(0.5f, 2.0f)
            tts?.setSpeechRate(clampedRate)

            // No warmup yet (e.g. after stop() was called): queue a short silence first.
            if (!queueWarmupDone) {
                android.util.Log.d(TAG, "speakQueue() warmup: playSilentUtterance(300ms, QUEUE_ADD)")
                tts?.playSilentUtterance(300L, TextToSpeech.QUEUE_ADD, "nortavia_warmup")
                queueWarmupDone = true
            }

            // Unique utterance ID per queued text
            val utteranceId = "nortavia_utterance_q_${System.currentTimeMillis()}"
            tts?.speak(text, TextToSpeech.QUEUE_ADD, null, utteranceId)
        } catch (e: Exception) {
            android.util.Log.e(TAG, "speakQueue failed: ${e.message}")
        }
    }

    /**
     * Stop any current and queued speech immediately.
     */
    @JavascriptInterface
    fun stop() {
        try {
            tts?.stop()
            // The next speakQueue() plays a fresh warmup, since stop() removed the earlier one
            // from the queue.
            queueWarmupDone = false  // reset warmup flag on stop
            // Keep route alive; just reset the idle timer.
            // onRouteIdleTimer() will release after 120s of genuine inactivity.
            synchronized(routeKeeperLock) {
                // The route is kept open after stop so a restart soon after reuses it; release
                // happens only after the full idle timeout.
                routeIdleHandler.removeCallbacks(routeIdleRunnable)
                routeIdleHandler.postDelayed(routeIdleRunnable, ROUTE_IDLE_MS)
            }
        } catch (e: Exception) {
            android.util.Log.e(TAG, "stop failed: ${e.message}")
        }
    }

    /**
     * Set the TTS voice by name.
     * @param voiceId The voice ID from getVoices()
     */
    @JavascriptInterface
    fun setVoice(voiceId: String) {
        try {
            val voices = tts?.voices ?: return
            // An unknown name leaves the current voice unchanged, with nothing logged.
            val targetVoice = voices.find { it.name == voiceId } ?: return
            tts?.setVoice(targetVoice)
        } catch (e: Exception) {
            android.util.Log.e(TAG, "setVoice failed: ${e.message}")
        }
    }

    /**
     * Set the TTS pitch.
     * @param pitch Pitch multiplier (0.5 to 2.0)
     */
    @JavascriptInterface
    fun setPitch(pitch: Float) {
        try {
            // Same 0.5–2.0 range as the speech rate.
            val clampedPitch = pitch.coerceIn(0.5f, 2.0f)
            tts?.setPitch(clampedPitch)
        } catch (e: Exception) {
            android.util.Log.e(TAG, "setPitch failed: ${e.message}")
        }
    }

    /**
     * Clean up TTS resources.
     */
    fun shutdown() {
        try {
            tts?.stop()
            // Pending timer callbacks are removed before release so the idle runnable cannot act
            // on a torn-down bridge.
            synchronized(routeKeeperLock) {   // release keep-alive on teardown
                routeIdleHandler.removeCallbacks(routeIdleRunnable)
                releaseRouteKeeperLocked()
            }
            // After shutdown the engine reference is null and ttsReady is false, so later calls
            // return or do nothing.
            tts?.shutdown()
            tts = null
            ttsReady = false
            queueWarmupDone = false
        } catch (e: Exception) {
            // Ignore shutdown errors
        }
    }
}
