/*
 * Feeds AudioImporter.normalize a bundled MP3 and generated PCM WAVs. Each accepted input is
 * expected back as a 44.1 kHz mono 16-bit WAV, with its length in ms as the result. PitchDetector,
 * run one second into the output, confirms that the tone's pitch survives the conversion. The
 * other test expects audio that is too short, or in an unknown format, to be refused with its
 * message.
 */
package com.telrinor.karaoke.audio

import com.telrinor.karaoke.core.PitchDetector
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.io.path.createTempDirectory
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AudioImporterTest {
    private val folder = createTempDirectory("import").toFile()

    /** A 16-bit PCM WAV of a sine tone, with the channels interleaved. */
    private fun wave(rate: Int, channels: Int, seconds: Double, hz: Double) = File(folder, "in.wav").also { file ->
        val frames = (rate * seconds).toInt()
        // Each sample takes two bytes per channel, so 1.5 s of 48 kHz stereo is 72,000 frames × 4
        // = 288,000 bytes.
        val data = ByteBuffer.allocate(frames * channels * 2).order(ByteOrder.LITTLE_ENDIAN)
        repeat(frames) { frame -> repeat(channels) { data.putShort((sin(2 * PI * hz * frame / rate) * 10_000).toInt().toShort()) } }
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        // This is the canonical 44-byte header. The RIFF size is 36 plus the data, followed by PCM
        // format 1, channels, rate, byte rate, block align and 16 bits.
        header.put("RIFF".toByteArray()).putInt(36 + data.capacity()).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(channels.toShort()).putInt(rate).putInt(rate * channels * 2)
            .putShort((channels * 2).toShort()).putShort(16).put("data".toByteArray()).putInt(data.capacity())
        file.writeBytes(header.array() + data.array())
    }

    /** Checks the canonical 44.1 kHz mono 16-bit header and returns the pitch heard one second in. */
    private fun normalizedPitch(file: File): Float {
        RandomAccessFile(file, "r").use { wav ->
            val header = ByteArray(44).also { wav.readFully(it) }
            val fields = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN)
            // Offsets 20, 22, 24, 34 and 40 hold the format, channels, rate, bits per sample and
            // data size.
            assertEquals(listOf(1, 1, 44_100, 16, file.length().toInt() - 44),
                listOf(fields.getShort(20).toInt(), fields.getShort(22).toInt(), fields.getInt(24), fields.getShort(34).toInt(), fields.getInt(40)))
            val samples = ShortArray(4096)
            // One second in is 44,100 samples of 2 bytes each, after the header.
            wav.seek(44L + 44_100 * 2)
            val raw = ByteArray(samples.size * 2).also { wav.readFully(it) }
            ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples)
            return PitchDetector.frequency(samples)!!
        }
    }

    @Test
    fun mp3AndWaveBecomeMono44kWave() {
        val mp3 = File(folder, "tone.mp3").also { out -> javaClass.getResourceAsStream("/tone-440.mp3")!!.use { out.writeBytes(it.readBytes()) } }
        val fromMp3 = File(folder, "mp3.wav")
        // A 2 s stereo MP3 at 22.05 kHz; the encoder adds a few frames of padding.
        val length = AudioImporter.normalize(mp3, fromMp3)
        // The range allows for the encoder padding noted above.
        assertTrue("length $length", length in 2_000..2_150)
        assertTrue(abs(normalizedPitch(fromMp3) - 440f) < 5f)

        val fromWave = File(folder, "wav.wav")
        // WAV input needs no padding allowance, so 1.5 s comes back as exactly 1,500 ms.
        assertEquals(1_500L, AudioImporter.normalize(wave(48_000, 2, 1.5, 330.0), fromWave))
        assertTrue(abs(normalizedPitch(fromWave) - 330f) < 4f)
    }

    @Test
    fun shortOrUnknownAudioIsRefused() {
        val out = File(folder, "out.wav")
        val short = runCatching { AudioImporter.normalize(wave(44_100, 1, 0.5, 440.0), out) }.exceptionOrNull()
        assertEquals("音频时长需在 1 秒到 10 分钟之间", short?.message)
        // Bytes that begin with the Ogg marker are refused as an unknown format.
        val ogg = File(folder, "song.ogg").apply { writeBytes("OggS".toByteArray() + ByteArray(4_000)) }
        val unknown = runCatching { AudioImporter.normalize(ogg, out) }.exceptionOrNull()
        assertEquals("暂不支持该音频格式，请选择 MP3 或 PCM WAV", unknown?.message)
    }
}
