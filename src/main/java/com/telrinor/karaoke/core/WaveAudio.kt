/*
 * Generates mono 16-bit 44.1 kHz PCM WAV backing tracks by adding sine waves, and mixes a recorded
 * vocal WAV with a backing WAV into a new WAV. Each writer first seeks past a 44-byte gap and
 * streams samples through a 4096-byte little-endian buffer. It calls writeHeader last, once the
 * sample count is known. render and duration treat every input as a 44-byte header followed by
 * 16-bit mono samples. mixSample is the per-sample gain and soft-clip step that render uses.
 */
package com.telrinor.karaoke.core

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.tanh

object WaveAudio {
    const val SAMPLE_RATE = 44_100
    const val HEADER_SIZE = 44

    /** 按变体选择旋律、根音与和弦进行，合成一段单声道 16 位伴奏 WAV。 */
    fun synthesizeSong(file: File, variation: Int, seconds: Int = 32) {
        val scales = arrayOf(
            intArrayOf(0, 2, 4, 7, 4, 2, 0, -2), intArrayOf(0, 4, 7, 9, 7, 4, 2, 0),
            intArrayOf(4, 2, 0, 2, 4, 7, 5, 4), intArrayOf(0, 2, 5, 4, 2, 0, -2, 0),
            intArrayOf(7, 5, 4, 2, 4, 2, 0, 0), intArrayOf(0, 3, 5, 7, 5, 3, 2, 0)
        )
        val roots = intArrayOf(48, 50, 53, 55, 52, 57)
        val scale = scales[variation % scales.size]
        // The root rises two semitones for each full pass through the six scales, e.g. variation 7
        // gives scale 1 and root 50 + 2 = 52.
        val root = roots[variation % roots.size] + 2 * (variation / scales.size)
        val progression = intArrayOf(0, 5, 3, 7)
        // Converts a MIDI note number to Hz in equal temperament, with note 69 at 440 Hz, so note
        // 48 gives about 130.81 Hz.
        fun hz(note: Int) = 440.0 * 2.0.pow((note - 69) / 12.0)
        val chords = progression.map { p ->
            val base = root + p
            // Each chord is a root, fifth and octave triad.
            doubleArrayOf(hz(base), hz(base + 7), hz(base + 12))
        }
        // The lead sits one octave above the root, shifted by the scale offset.
        val lead = scale.map { hz(root + 12 + it) }
        val chordOffset = variation / 3
        RandomAccessFile(file, "rw").use { out ->
            out.setLength(0)
            out.seek(HEADER_SIZE.toLong())
            val buffer = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN)
            val total = SAMPLE_RATE * seconds
            for (i in 0 until total) {
                val t = i.toDouble() / SAMPLE_RATE
                // Each chord holds for a 4-second phrase, and the melody steps every half second,
                // so its 8 steps also span 4 s. At t = 9.3 this gives phrase 2, melody step 18 % 8
                // = 2 and chord (chordOffset + 2) % 4.
                val phrase = (t / 4).toInt()
                val melodyStep = (t * 2).toInt() % scale.size
                val chord = chords[(chordOffset + phrase) % progression.size]
                val pulse = exp((t % 0.5) * -5.0)
                // 旋律音的包络每半秒重新触发一次，和弦随节拍轻微加重。
                val chordSound = (
                    sin(2.0 * PI * chord[0] * t) + sin(2.0 * PI * chord[1] * t) + sin(2.0 * PI * chord[2] * t)
                ) / 3.0 * (0.14 + 0.04 * pulse)
                val leadPhase = (t % 0.5)
                // The attack rises linearly to full over the first 50 ms of each half second, then
                // decays exponentially.
                val leadEnvelope = min(1.0, leadPhase * 20.0) * exp(leadPhase * -1.8)
                val leadSound = sin(2.0 * PI * lead[melodyStep] * t) * leadEnvelope * 0.09
                // Fades in over the first 0.5 s and out over the last 1.5 s.
                val fade = min(1.0, min(t / 0.5, (seconds - t) / 1.5))
                val value = (chordSound + leadSound) * fade
                // The chord part is at most 0.18 and the lead at most 0.09, so |value| stays at or
                // below 0.27 and the Short conversion cannot wrap.
                buffer.putShort((value * Short.MAX_VALUE).toInt().toShort())
                // 4096 bytes hold 2048 samples; the buffer is flushed whenever it is full.
                if (!buffer.hasRemaining()) { out.write(buffer.array()); buffer.clear() }
            }
            // Writes the partly filled last block.
            if (buffer.position() > 0) out.write(buffer.array(), 0, buffer.position())
            writeHeader(out, total.toLong())
        }
    }

    fun synthesize(file: File, variation: Int, seconds: Int = 40) {
        val scales = arrayOf(
            doubleArrayOf(261.63, 329.63, 392.00),
            doubleArrayOf(220.00, 261.63, 329.63),
            doubleArrayOf(174.61, 220.00, 261.63),
            doubleArrayOf(196.00, 246.94, 293.66)
        )
        RandomAccessFile(file, "rw").use { out ->
            out.setLength(0)
            out.seek(HEADER_SIZE.toLong())
            val buffer = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN)
            val total = SAMPLE_RATE * seconds
            for (i in 0 until total) {
                val t = i.toDouble() / SAMPLE_RATE
                // Sets the tempo: 1.4 beats per second for variation 1, otherwise 1.6.
                val beat = t * if (variation == 1) 1.4 else 1.6
                // The chord changes every 4 beats, starting at an index offset by variation. With
                // variation 2 and t = 5, beat is 8, giving index (2 + 2) % 4 = 0.
                val chord = scales[((beat / 4).toInt() + variation) % scales.size]
                val pulse = exp(-3.0 * (beat % 1.0))
                val pad = chord.sumOf { sin(2 * PI * it * t) } / chord.size * 0.12
                // The lead plays a chord tone one octave up (×2), changes tone every 2 beats and
                // decays within each beat.
                val lead = sin(2 * PI * chord[(beat.toInt() / 2) % chord.size] * 2 * t) * 0.09 * pulse
                val fade = minOf(1.0, minOf(t / 0.4, (seconds - t) / 1.5))
                val value = (pad + lead) * fade
                buffer.putShort((value * Short.MAX_VALUE).toInt().toShort())
                if (!buffer.hasRemaining()) { out.write(buffer.array()); buffer.clear() }
            }
            if (buffer.position() > 0) out.write(buffer.array(), 0, buffer.position())
            writeHeader(out, total.toLong())
        }
    }

    fun mixSample(vocal: Float, backing: Float, echo: Float, settings: MixSettings): Short {
        val mixed = settings.vocal * vocal + settings.backing * backing + settings.echo * echo
        // tanh soft-clips the weighted sum into (-1, 1) before scaling to 16 bits.
        return (tanh(mixed.toDouble()) * Short.MAX_VALUE).toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
    }

    fun render(vocal: File, backing: File, output: File, settings: MixSettings) {
        require(vocal.isFile && backing.isFile) { "音轨文件已丢失" }
        // Sample counts are derived from the file length, assuming 2 bytes per sample after the
        // header.
        val vocalSamples = ((vocal.length() - HEADER_SIZE).coerceAtLeast(0L)) / 2
        val backingSamples = ((backing.length() - HEADER_SIZE).coerceAtLeast(0L)) / 2
        val total = min(vocalSamples, backingSamples)
        // Needs more than 22,050 samples, i.e. more than half a second.
        require(total > SAMPLE_RATE / 2) { "录音太短，请至少录制一秒" }
        // Converts the offset to samples, e.g. 100 ms gives 4,410. A positive value reads the
        // vocal ahead; a negative value puts silence before it.
        val advance = SAMPLE_RATE * settings.advanceMs.toLong() / 1000L

        RandomAccessFile(vocal, "r").use { voiceFile ->
            RandomAccessFile(backing, "r").use { musicFile ->
                RandomAccessFile(output, "rw").use { out ->
                    out.setLength(0)
                    out.seek(HEADER_SIZE.toLong())
                    musicFile.seek(HEADER_SIZE.toLong())
                    // A circular echo buffer of 140 ms, which is 6,174 samples.
                    val delay = FloatArray(SAMPLE_RATE * 140 / 1000)
                    val reverb = RoomReverb(settings.room)
                    val outBuffer = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN)
                    val voiceBytes = ByteArray(4096)
                    val backingBytes = ByteArray(4096)
                    var sample = 0L
                    while (sample < total) {
                        val wanted = min(2048L, total - sample).toInt()
                        musicFile.readFully(backingBytes, 0, wanted * 2)
                        // Zeroing makes vocal samples outside the recording play as silence.
                        voiceBytes.fill(0)
                        val voiceStartSigned = sample + advance
                        val voiceStart = max(0L, voiceStartSigned)
                        // lead counts the leading silent samples, capped at the block size. With
                        // advance -3000, the first block is entirely silent. The second block
                        // (sample 2048) gets 952 silent samples, then 1,096 vocal samples.
                        val lead = (voiceStart - voiceStartSigned).coerceAtMost(wanted.toLong()).toInt()
                        val wantedVoice = (wanted - lead).toLong()
                        // Clamps the read at the end of the vocal file.
                        val availableVoice = min(wantedVoice, (vocalSamples - voiceStart))
                            .coerceAtLeast(0L).toInt()
                        if (availableVoice > 0) {
                            voiceFile.seek(HEADER_SIZE + voiceStart * 2)
                            voiceFile.readFully(voiceBytes, lead * 2, availableVoice * 2)
                        }
                        val voices = ByteBuffer.wrap(voiceBytes).order(ByteOrder.LITTLE_ENDIAN)
                        val music = ByteBuffer.wrap(backingBytes).order(ByteOrder.LITTLE_ENDIAN)
                        outBuffer.clear()
                        repeat(wanted) { offset ->
                            val dry = voices.short / 32768f
                            val instrumental = music.short / 32768f
                            val index = ((sample + offset) % delay.size).toInt()
                            val echo = delay[index]
                            // Feeds the echo back at 0.25, so each repeat arrives 140 ms later at
                            // a quarter of the previous level.
                            delay[index] = dry + 0.25f * echo
                            // process is called once per sample, in order.
                            val wet = reverb.process(dry)
                            val acoustic = dry + wet * settings.reverb
                            outBuffer.putShort(mixSample(acoustic, instrumental, echo, settings))
                        }
                        out.write(outBuffer.array(), 0, wanted * 2)
                        sample += wanted
                    }
                    writeHeader(out, total)
                }
            }
        }
    }

    fun writeHeader(file: RandomAccessFile, samples: Long) {
        // The data size in bytes; the RIFF size adds the 36 header bytes that follow the RIFF size
        // field.
        val data = (samples * 2).toInt()
        val header = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN)
        header.put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray())
        // Format 1 is PCM, with one channel.
        header.putInt(16).putShort(1).putShort(1).putInt(SAMPLE_RATE)
        header.putInt(SAMPLE_RATE * 2).putShort(2).putShort(16)
        header.put("data".toByteArray()).putInt(data)
        // Overwrites the 44 bytes the writers skipped at the start.
        file.seek(0)
        file.write(header.array())
    }
    /**
     * Milliseconds of 16-bit mono audio, e.g. an 88,244-byte file gives 88,200 / 88,200 × 1000 =
     * 1000 ms.
     */
    fun duration(file: File): Long = ((file.length() - HEADER_SIZE).coerceAtLeast(0) * 1000L) / (SAMPLE_RATE * 2)
}
