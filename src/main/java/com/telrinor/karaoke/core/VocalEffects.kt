/*
 * Pitch-corrects 16-bit little-endian WAV vocals toward a reference melody or, without one, toward
 * the nearest semitone. tune streams the file in overlapping frames and asks PitchDetector for
 * each frame's pitch. target then picks the frequency to aim for, and shiftFrame resynthesises the
 * frame at that pitch. The Hann-windowed frames are overlap-added back into the output file one
 * hop at a time.
 */
package com.telrinor.karaoke.core

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.absoluteValue
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt

object VocalEffects {
    /**
     * Analysis frame length in samples. Hop is a quarter of it, so each output sample is covered
     * by up to four overlapping frames.
     */
    private const val Frame = 8192
    private const val Hop = Frame / 4

    /**
     * Approaches the reference note, or the nearest equal-tempered semitone to detected,
     * geometrically by strength: 0 keeps detected and 1 lands on the note. Example with no
     * reference: 430 Hz rounds to MIDI 69 (440 Hz), a 0.4-semitone gap, and strength 0.5 gives
     * sqrt(430*440), about 435 Hz.
     */
    fun target(detected: Float, reference: Float?, strength: Float): Float {
        if (strength <= 0f || detected <= 0f) return detected
        val note = reference ?: (440.0 * 2.0.pow(((69.0 + 12.0 * ln(detected / 440.0) / ln(2.0)).roundToInt() - 69) / 12.0)).toFloat()
        // Leave the pitch alone when the target is more than two semitones away
        val shift = 12.0 * ln(note.toDouble() / detected) / ln(2.0)
        if (shift.absoluteValue > 2.0) return detected
        return (detected * (note.toDouble() / detected).pow(strength.coerceIn(0f, 1f).toDouble())).toFloat()
    }

    /**
     * Time-domain pitch-synchronous overlap-add: it cuts two-period grains around the input's
     * pitch marks and re-spaces them at the desired period, keeping the array length. It returns
     * an unchanged copy when either pitch is non-positive, when the two differ by under 0.1 Hz, or
     * when either period falls outside 30 to 600 samples.
     */
    fun shiftFrame(input: FloatArray, detected: Float, desired: Float, rate: Int = WaveAudio.SAMPLE_RATE, frameStart: Int = 0): FloatArray {
        if (detected <= 0f || desired <= 0f || abs(detected - desired) < 0.1f) return input.copyOf()
        val period = rate / detected
        val target = rate / desired
        if (period !in 30f..600f || target !in 30f..600f) return input.copyOf()
        // Pitch marks at rising zero crossings, one per period
        val anchors = mutableListOf<Int>()
        var index = period.toInt()
        while (index < input.size - period) {
            val search = (period * .35f).toInt()
            val start = max(1, index - search)
            val end = min(input.lastIndex, index + search)
            // Each mark is the rising zero crossing nearest the expected position, searched within
            // 35% of a period; if there is none, the expected position itself is used. Marks not
            // beyond the previous one are dropped, so anchors stay strictly increasing.
            val anchor = (start..end)
                .filter { input[it - 1] <= 0f && input[it] > 0f }
                .minByOrNull { (it - index).absoluteValue } ?: index
            if (anchors.isEmpty() || anchor > anchors.last()) anchors += anchor
            index = anchor + period.roundToInt()
        }
        if (anchors.size < 3) return input.copyOf()
        val output = FloatArray(input.size)
        val weights = FloatArray(input.size)
        // Output grains are aligned to the target period across frames
        var marker = ceil((frameStart + period) / target).toFloat() * target - frameStart
        var next = 0
        val grain = period.roundToInt()
        while (marker < input.size - grain) {
            // next only moves forward, selecting the anchor closest to the marker. With a shorter
            // target period anchors get reused, and with a longer one some are skipped.
            while (next + 1 < anchors.size && (anchors[next + 1] - marker).absoluteValue < (anchors[next] - marker).absoluteValue) next++
            val source = anchors[next]
            val destination = marker.roundToInt()
            for (offset in -grain..grain) {
                val read = source + offset
                val write = destination + offset
                if (read !in input.indices || write !in output.indices) continue
                // Raised cosine: 1 at the grain centre, 0 at plus or minus grain.
                val window = (.5 + .5 * cos(PI * offset / grain)).toFloat()
                output[write] += input[read] * window
                weights[write] += window
            }
            marker += target
        }
        // Dividing by the summed window weights undoes grain overlap. Samples that no grain
        // reached (weight at most .01) keep the input value.
        return FloatArray(input.size) { i -> if (weights[i] > .01f) output[i] / weights[i] else input[i] }
    }

    /**
     * advanceMs is subtracted from each frame's centre time before the reference lookup. With a
     * non-empty reference, frames outside every note are left unshifted.
     */
    fun tune(source: File, output: File, strength: Float, reference: List<ReferenceNote>, advanceMs: Int) {
        require(source != output)
        require(strength in 0f..1f)
        if (strength == 0f) {
            source.copyTo(output, overwrite = true)
            return
        }
        RandomAccessFile(source, "r").use { input ->
            val size = ((input.length() - WaveAudio.HEADER_SIZE) / 2).toInt()
            require(size in WaveAudio.SAMPLE_RATE until 26460001) { "修音支持 1 秒至 10 分钟音频" }
            RandomAccessFile(output, "rw").use { out ->
                out.setLength(0)
                // Samples are written after the header area, and WaveAudio.writeHeader is called
                // only after all of them.
                out.seek(WaveAudio.HEADER_SIZE.toLong())
                val sum = FloatArray(Frame)
                val weight = FloatArray(Frame)
                val bytes = ByteArray(Frame * 2)
                val frame = FloatArray(Frame)
                val detection = ShortArray(Hop)
                val block = ByteBuffer.allocate(Hop * 2).order(ByteOrder.LITTLE_ENDIAN)
                // Starting half a frame early centres the first frame on sample 0, reading its
                // leading half as silence. Because -Frame/2 is a multiple of Hop, each sample from
                // 0 to size - 1 is emitted exactly once.
                var start = -Frame / 2
                var readStart = 0
                // Overlap-add of windowed frames, advancing one hop at a time
                while (start < size) {
                    bytes.fill(0)
                    val actual = max(readStart, start)
                    // Only the part of the frame inside the file is read; positions before 0 or
                    // past the end stay zero from the fill.
                    val samplesToRead = min(Frame - (actual - start), size - actual).coerceAtLeast(0)
                    if (samplesToRead > 0) {
                        input.seek(WaveAudio.HEADER_SIZE + actual * 2L)
                        input.readFully(bytes, (actual - start) * 2, samplesToRead * 2)
                    }
                    val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
                    repeat(Frame) { i -> frame[i] = buffer.short / 32768f }
                    // Pitch is detected on the middle Hop samples, offsets 3072 to 5119 of the
                    // 8192-sample frame.
                    repeat(detection.size) { i -> detection[i] = (frame[i + Frame * 3 / 8] * Short.MAX_VALUE).toInt().toShort() }
                    val pitch = PitchDetector.frequency(detection)
                    // Frame-centre time in milliseconds minus advanceMs; e.g. start -4096 gives a
                    // centre time of 0 ms before the advance.
                    val time = ((start + Frame / 2).toLong() * 1000 / WaveAudio.SAMPLE_RATE) - advanceMs
                    val note = reference.firstOrNull { time >= it.startMs && time < it.endMs }
                    val shifted = if (pitch == null || reference.isNotEmpty() && note == null) frame else shiftFrame(frame, pitch,
                        target(pitch, note?.frequency, strength), frameStart = start)
                    repeat(Frame) { i ->
                        val window = (.5 - .5 * cos(2.0 * Math.PI * i / (Frame - 1))).toFloat()
                        sum[i] += shifted[i] * window
                        weight[i] += window
                    }
                    block.clear()
                    // The first Hop positions of sum have received every frame that overlaps them
                    // and are final. Negative positions, from the first two frames, are not
                    // written.
                    repeat(Hop) { i ->
                        val position = start + i
                        if (position in 0 until size) {
                            val normalized = if (weight[i] > 1e-5f) sum[i] / weight[i] else 0f
                            block.putShort((normalized.coerceIn(-1f, 1f) * Short.MAX_VALUE).toInt().toShort())
                        }
                    }
                    out.write(block.array(), 0, block.position())
                    // Slide both accumulators left by one hop and clear the tail for the next
                    // frame.
                    System.arraycopy(sum, Hop, sum, 0, Frame - Hop)
                    System.arraycopy(weight, Hop, weight, 0, Frame - Hop)
                    sum.fill(0f, Frame - Hop, Frame)
                    weight.fill(0f, Frame - Hop, Frame)
                    start += Hop
                    readStart = 0
                }
                WaveAudio.writeHeader(out, size.toLong())
            }
        }
    }
}
