package unnamed

import android.util.Log
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * A per-frame voice activity detector that combines an energy gate with hysteresis and a
 * modulation detector. The history and gate state are plain fields, so processFrame should run on
 * one thread at a time.
 */
class SpeechEnergyDetector(
        private val tag: String,
        private val speechLevel: Float,
) {

        /** Coefficient of variation at which the modulation detector arms. */
        private val cvOpenThreshold = 0.08f
        /** Lower coefficient of variation that keeps the modulation detector armed. */
        private val cvReleaseThreshold = 0.045f

        private var noisyLevelWarned = false

        // Recent frame RMS values; the noise floor is derived from their minimum
        private val rmsHistory: ArrayDeque<Float> = ArrayDeque()

        // Short history for modulation detection (speech = on-off pattern,
        // noise = relatively constant)
        private val shortHistory: ArrayDeque<Float> = ArrayDeque()

        @Volatile private var wasSpeaking: Boolean = false
        private var smoothedFloor: Float = 0f
        private var speaking: Boolean = false
        private var cvAboveThreshold: Boolean = false

        // RMS values of frames classified as speech (at most 600)
        private val speechFrames: ArrayList<Float> = ArrayList(600)

        // VAD levels are logged at most once every 3 seconds
        private var lastLogTime: Long = 0L
        @Volatile private var lastRms: Int = 0
        @Volatile private var lastFloor: Int = 0
        @Volatile private var peakRms: Int = 0
        @Volatile private var lastCvPermille: Int = 0
        @Volatile private var frameCount: Long = 0L

        /**
         * Process one audio frame through VAD.
         * Updates the published speaking state and levels and collects speech frames;
         * logs the VAD levels at most once every 3 seconds.
         */
        fun processFrame(buf: ShortArray, read: Int) {
                // An empty read leaves all history unchanged and avoids dividing by zero.
                if (read <= 0) return

                var sumSq = 0.0
                for (i in 0 until read) {
                        val s = buf[i].toDouble()
                        sumSq += s * s
                }
                // For example, the samples [300, -400] give sqrt((90000 + 160000) / 2) ≈ 353.6.
                val rms = sqrt(sumSq / read).toFloat()

                // Noise floor: minimum of the last 20 frames (at least 40), blended 0.4/0.6 with the previous floor
                rmsHistory.addLast(rms)
                if (rmsHistory.size > 20) rmsHistory.removeFirst()
                val rawFloor = max(40f, rmsHistory.min())
                // The first frame seeds the floor. Because rawFloor is at least 40, the floor
                // never returns to 0. For example, a previous floor of 100 and a raw floor of 200
                // give 140.
                smoothedFloor = if (smoothedFloor == 0f) rawFloor else (smoothedFloor * 0.6f + rawFloor * 0.4f)
                val floor = smoothedFloor

                // Energy VAD can arm only when the learned speech level clears the floor by 1.35x
                val speechEnergyArmable = speechLevel > 0f && speechLevel >= floor * 1.35f
                val relativeOpen = if (speechEnergyArmable) {
                        // With floor 100 and speechLevel 300, the open threshold is 165 and the
                        // close threshold is about 118.8.
                        max(max(floor * 1.25f, min(floor * 1.9f, speechLevel * 0.55f)), 120f)
                } else {
                        // Say once per session that energy VAD cannot separate speech from the floor
                        if (speechLevel > 0f && !noisyLevelWarned) {
                                noisyLevelWarned = true
                                Log.i(tag, "learned speech level (${speechLevel.toInt()}) is within ~2.5 dB of the noise floor (${floor.toInt()}) -- energy VAD cannot separate them on this device (mic gain, distance, or AGC/noise suppression). Modulation-based detection (cv) will carry turn-taking instead.")
                        }
                        max(170f, floor * 1.9f)
                }
                val close = if (speechEnergyArmable) {
                        max(floor * 1.12f, relativeOpen * 0.72f)
                } else max(130f, floor * 1.35f)
                // The open threshold is always above the close threshold, so an rms between them
                // keeps the current state.
                if (speaking) {
                        if (rms < close) speaking = false
                } else {
                        if (rms >= relativeOpen) speaking = true
                }

                // Modulation detection: coefficient of variation over the last 6 frames
                shortHistory.addLast(rms)
                if (shortHistory.size > 6) shortHistory.removeFirst()
                // cv stays 0 until six frames exist, so modulation cannot arm on the first five
                // frames.
                val cv = if (shortHistory.size == 6) {
                        val mean = shortHistory.sum() / 6
                        val variance = shortHistory.fold(0f) { acc, v -> acc + (v - mean) * (v - mean) } / 6
                        if (mean > 0f) (sqrt(variance.toDouble()) / mean).toFloat() else 0f
                } else 0f
                // Arms at 0.08 and stays armed until cv falls below 0.045.
                cvAboveThreshold = if (cvAboveThreshold) cv >= cvReleaseThreshold else cv >= cvOpenThreshold
                var speechNow = speaking
                // Modulation opens the gate on its own when energy VAD cannot arm,
                // and otherwise only holds speech that was already in progress
                if (!speechNow && cvAboveThreshold && (!speechEnergyArmable || wasSpeaking)) {
                        speechNow = true
                }
                wasSpeaking = speechNow

                // Collect speech frames for level analysis
                if (speechNow && speechFrames.size < 600) {
                        speechFrames.add(rms)
                }

                // Publish values for diagnostic logging
                peakRms = max(peakRms, rms.toInt())
                lastRms = rms.toInt()
                lastFloor = floor.toInt()
                // For example, a cv of 0.083 is published as 83.
                lastCvPermille = (cv * 1000).toInt()
                frameCount++
                val now = System.currentTimeMillis()
                // lastLogTime starts at 0, so the first frame always logs.
                if (now - lastLogTime >= 3000) {
                        lastLogTime = now
                        // Which rule keeps the gate open: energy, modulation, or modulation hold
                        val mode = when {
                                !speechNow -> ""
                                speaking -> " (energy)"
                                !speechEnergyArmable && cvAboveThreshold -> " (mod)"
                                else -> " (mod-hold)"
                        }
                        Log.i(tag, "VAD: rms=${rms.toInt()} floor=${floor.toInt()} attack=${relativeOpen.toInt()} release=${close.toInt()} peak=${max(peakRms, rms.toInt())} cv=${"%.3f".format(cv)} speaking=$speechNow$mode")
                }
        }

        companion object
}
