/*
 * Estimates a voice's pitch from 16-bit PCM samples. frequency returns Hz or null, and note turns
 * a positive Hz value into a note name with its octave.
 */
package com.telrinor.karaoke.core

import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

object PitchDetector {
    /// YIN fundamental-frequency estimator constrained to the range of a
    /// typical human voice; returns null when the signal is too quiet or
    /// aperiodic (unvoiced speech, silence, noise) instead of guessing.
    fun frequency(samples: ShortArray, count: Int = samples.size, rate: Int = WaveAudio.SAMPLE_RATE): Float? {
        // Needs at least 1,024 samples and a count no larger than the array.
        if (count < 1_024 || count > samples.size) return null
        val stride = 4
        val windowSize = count / stride
        // Keeps every fourth sample without filtering and scales it to roughly -1..1, so the
        // working rate becomes rate / 4.
        val signal = FloatArray(windowSize) { samples[it * stride] / 32768f }
        // An RMS level below 0.008 is treated as silence.
        if (sqrt(signal.sumOf { (it * it).toDouble() } / signal.size) < 0.008) return null
        val effectiveRate = rate / stride.toFloat()

        // Lags span periods from 1 kHz down to 75 Hz. The maximum is capped at half the window so
        // index + lag stays inside the signal.
        val minimumLag = (effectiveRate / 1_000).toInt()
        val maximumLag = min((effectiveRate / 75).toInt(), signal.size / 2)
        val integrationWindow = signal.size - maximumLag
        val difference = FloatArray(maximumLag + 1) { 1f }
        var runningSum = 0.0
        for (lag in 1..maximumLag) {
            var sum = 0.0
            for (index in 0 until integrationWindow) {
                val delta = signal[index] - signal[index + lag]
                sum += delta * delta
            }
            runningSum += sum
            // This is the cumulative mean normalized difference: each lag's sum is divided by the
            // mean of all sums so far, and lag 0 stays at 1.
            difference[lag] = if (runningSum > 0) (lag * sum / runningSum).toFloat() else 1f
        }

        var bestLag = -1
        for (lag in minimumLag until maximumLag) {
            // Takes the first lag under 0.16, then walks downhill to the local minimum.
            if (difference[lag] < 0.16f) {
                bestLag = lag
                while (bestLag + 1 <= maximumLag && difference[bestLag + 1] < difference[bestLag]) bestLag++
                break
            }
        }
        if (bestLag < 0) return null

        // Parabolic interpolation refines the integer lag to a sub-sample period.
        val previous = difference.getOrElse(bestLag - 1) { difference[bestLag] }
        val current = difference[bestLag]
        val next = difference.getOrElse(bestLag + 1) { difference[bestLag] }
        val denominator = previous - current * 2 + next
        val refinement = if (abs(denominator) > 1e-6f) {
            (0.5f * (previous - next) / denominator).coerceIn(-0.5f, 0.5f)
        } else {
            0f
        }
        return effectiveRate / (bestLag + refinement)
    }

    fun note(frequency: Float): String {
        if (frequency <= 0f) return "—"
        // 440 Hz maps to MIDI 69. 261.63 Hz rounds to 60, which prints as C4.
        val midi = (69 + 12 * ln(frequency / 440.0) / ln(2.0)).roundToInt()
        val names = listOf("C", "C♯", "D", "D♯", "E", "F", "F♯", "G", "G♯", "A", "A♯", "B")
        return "${names[Math.floorMod(midi, 12)]}${midi / 12 - 1}"
    }
}
