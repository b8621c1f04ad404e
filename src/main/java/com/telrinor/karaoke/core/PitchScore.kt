/*
 * Parses a CSV melody into reference notes, grades a recorded voice against them and synthesizes a
 * practice recording of the built-in melody. analyze steps through each note in 46 ms hops, reads
 * a 2048-sample window from the file, asks PitchDetector for a frequency and grades it with
 * agreement. createTraining runs TRAINING_CSV through parse, so that melody must meet the same
 * rules.
 */
package com.telrinor.karaoke.core

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

object PitchScore {
    const val TRAINING_CSV = "start_ms,end_ms,midi\n2000,4000,60\n4000,6000,62\n6000,8000,64\n8000,10000,65\n10000,12000,67\n12000,14000,65\n14000,16000,64\n16000,18000,60"
    fun parse(csv: String, durationMs: Long): List<ReferenceNote> {
        require(csv.length <= 200_000 && durationMs in 1_000..600_000) { "音高参考过大或歌曲时长无效" }
        // A byte-order mark is dropped and blank lines are skipped, so the header must be the
        // first non-empty line.
        val rows = csv.removePrefix("\uFEFF").lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.toList()
        require(rows.firstOrNull() == "start_ms,end_ms,midi") { "首行必须为 start_ms,end_ms,midi" }
        require(rows.size - 1 in 1..2_000) { "音高参考需包含 1–2000 个音符" }
        var previous = 0L
        return rows.drop(1).map { row ->
            val fields = row.split(',').map(String::trim); require(fields.size == 3) { "每行需要开始毫秒、结束毫秒和 MIDI 音高" }
            val start = fields[0].toLongOrNull() ?: error("开始时间不是整数"); val end = fields[1].toLongOrNull() ?: error("结束时间不是整数"); val midi = fields[2].toIntOrNull() ?: error("MIDI 音高不是整数")
            // A note may start exactly where the previous one ended but never earlier; the first
            // note may start at 0.
            require(start >= previous && end - start >= 100 && end <= durationMs && midi in 42..83) { "音符须按时间排序、不可重叠、至少 100ms，MIDI 范围 42–83，不能超过歌曲长度" }
            previous = end
            ReferenceNote(start, end, midi)
        }
    }
    // Full credit within 25 cents of the reference, falling linearly to zero at 150 cents.
    fun agreement(detected: Float?, reference: Float): Double {
        if (detected == null || detected.isInfinite() || detected.isNaN() || detected <= 0f || reference <= 0f) return 0.0
        // At 87.5 cents off, the result is (150 − 87.5) / 125 = 0.5; a voice an octave off gives
        // 1200 cents and scores 0.
        val cents = abs(1200.0 * ln(detected / reference.toDouble()) / ln(2.0))
        if (cents <= 25) return 1.0; if (cents >= 150) return 0.0
        return (150 - cents) / 125
    }
    fun analyze(voice: File, notes: List<ReferenceNote>, advanceMs: Int = 0): ScoreResult? {
        if (notes.isEmpty()) return null; require(advanceMs in -500..500)
        // Only note time inside the recording counts: with TRAINING_CSV and a 10 s recording, 8000
        // of 16000 ms are checked, so completion is 50%.
        val duration = WaveAudio.duration(voice); val referenceMs = notes.sumOf { it.endMs - it.startMs }; val checkedMs = notes.sumOf { (minOf(it.endMs, duration) - it.startMs).coerceAtLeast(0) }
        if (checkedMs < 3_000) return null
        var checked = 0; var detectedFrames = 0; var agreementTotal = 0.0
        // Every 46 ms of each note, read a 2048-sample window of 16-bit PCM centred on that time.
        RandomAccessFile(voice, "r").use { file ->
            val header = ByteArray(WaveAudio.HEADER_SIZE); file.readFully(header); require(String(header, 0, 4) == "RIFF" && String(header, 36, 4) == "data") { "录音格式无效" }
            val raw = ByteArray(2048 * 2); val samples = ShortArray(2048)
            // Frames start 40 ms into a note and need 30 ms left before the note or recording
            // ends, so a 2000 ms note gets 42 frames. A window falling outside the file still
            // counts as checked and adds zero agreement.
            notes.forEach { note -> var at = note.startMs + 40; while (at + 30 <= minOf(note.endMs, duration)) { checked++; val center = ((at + advanceMs) * WaveAudio.SAMPLE_RATE / 1000) - samples.size / 2; if (center >= 0 && WaveAudio.HEADER_SIZE + center * 2 + raw.size <= file.length()) { file.seek(WaveAudio.HEADER_SIZE + center * 2); file.readFully(raw); ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN).also { b -> repeat(samples.size) { i -> samples[i] = b.short } }; val frequency = PitchDetector.frequency(samples); if (frequency != null) detectedFrames++; agreementTotal += agreement(frequency, note.frequency) }; at += 46 } }
        }
        if (checked == 0) return null
        // coverage is the share of checked frames with any detected pitch, truncated by integer
        // division.
        return ScoreResult((100 * agreementTotal / checked).roundToInt().coerceIn(0, 100), 100 * detectedFrames / checked, (100 * checkedMs / referenceMs).toInt().coerceIn(0, 100), checkedMs)
    }
    // Synthesizes the training melody as faded sine tones into a 20 s WAV file.
    fun createTraining(file: File) {
        val notes = parse(TRAINING_CSV, 20_000); val frames = 20 * WaveAudio.SAMPLE_RATE; RandomAccessFile(file, "rw").use { out ->
            out.setLength(0); out.seek(WaveAudio.HEADER_SIZE.toLong()); val block = ByteBuffer.allocate(8192).order(ByteOrder.LITTLE_ENDIAN); var index = 0
            // ms only rises with frame, so index only moves forward; amplitude 0.18 of full scale
            // ramps over 50 ms at each note edge, and gaps between notes stay silent.
            repeat(frames) { frame -> val ms = frame * 1000L / WaveAudio.SAMPLE_RATE; while (index < notes.size && ms >= notes[index].endMs) index++; val note = notes.getOrNull(index)?.takeIf { ms >= it.startMs }; val level = note?.let { sin(2 * Math.PI * it.frequency * frame / WaveAudio.SAMPLE_RATE) * 0.18 * min(1.0, minOf((ms - it.startMs) / 50.0, (it.endMs - ms) / 50.0)) } ?: 0.0; block.putShort((level * Short.MAX_VALUE).toInt().toShort()); if (!block.hasRemaining()) { out.write(block.array()); block.clear() } }
            // The header goes in last, once the frame count is known, into the space skipped by
            // the earlier seek.
            if (block.position() > 0) out.write(block.array(), 0, block.position()); WaveAudio.writeHeader(out, frames.toLong())
        }
    }
}
