/*
 * Sniffs a file's first 12 bytes to choose between a RIFF/WAVE chunk reader and an MP3 frame
 * decoder. Either reader averages each frame's channels into one sample and feeds it to a
 * Resampler, which streams 16-bit little-endian output into the destination. normalize reserves
 * the WAV header space first and lets the reader write the body. It then rewrites the header once
 * the sample count is known and checks the resulting duration. Failures surface as
 * IllegalArgumentException or IllegalStateException carrying a user-facing message.
 */
package com.telrinor.karaoke.audio

import com.telrinor.karaoke.core.WaveAudio
import java.io.BufferedOutputStream
import java.io.File
import java.io.OutputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javazoom.jl.decoder.Bitstream
import javazoom.jl.decoder.Decoder
import javazoom.jl.decoder.SampleBuffer

/** 把导入或下载的音频（MP3 或 PCM WAV）转成 44.1 kHz 单声道 16 位 WAV。 */
object AudioImporter {
    /**
     * Ten minutes of output samples. Resampler throws as soon as it would write more, so an
     * overlong input stops partway through decoding rather than after it.
     */
    private const val MAX_SAMPLES = 600L * WaveAudio.SAMPLE_RATE

    /**
     * Decodes source, mixes it down to mono, resamples it linearly to 44,100 Hz and writes it to
     * destination; returns the length in milliseconds, which must lie between 1 s and 10 min.
     */
    fun normalize(source: File, destination: File): Long {
        // readNBytes returns fewer than 12 bytes for a short file, and the size checks below then
        // treat it as not WAV, and under 3 bytes as not MP3.
        val head = source.inputStream().use { it.readNBytes(12) }
        val wave = head.size == 12 && String(head, 0, 4, Charsets.US_ASCII) == "RIFF" &&
            String(head, 8, 4, Charsets.US_ASCII) == "WAVE"
        // An MP3 is recognised either by an ID3 tag or by an MPEG frame sync: 0xFF followed by a
        // byte whose top three bits are set.
        val mpeg = head.size >= 3 && (String(head, 0, 3, Charsets.US_ASCII) == "ID3" ||
            head[0] == 0xFF.toByte() && head[1].toInt() and 0xE0 == 0xE0)
        require(wave || mpeg) { "暂不支持该音频格式，请选择 MP3 或 PCM WAV" }
        // A zero-filled block of HEADER_SIZE bytes holds the header's place so samples land at
        // their final offsets; the real header replaces it once the length is known.
        BufferedOutputStream(destination.outputStream()).use { out ->
            out.write(ByteArray(WaveAudio.HEADER_SIZE))
            if (wave) readWave(source, out) else readMpeg(source, out)
        }
        // Each mono 16-bit sample takes two bytes, so 88,200 data bytes give 44,100 samples, one
        // second of output.
        val samples = (destination.length() - WaveAudio.HEADER_SIZE) / 2
        RandomAccessFile(destination, "rw").use { WaveAudio.writeHeader(it, samples) }
        val duration = WaveAudio.duration(destination)
        require(duration in 1_000..600_000) { "音频时长需在 1 秒到 10 分钟之间" }
        return duration
    }

    private fun readMpeg(source: File, out: OutputStream) {
        val bitstream = Bitstream(source.inputStream().buffered())
        val decoder = Decoder()
        var resampler: Resampler? = null
        try {
            while (true) {
                val header = bitstream.readFrame() ?: break
                val frame = decoder.decodeFrame(header, bitstream) as SampleBuffer
                val channels = frame.channelCount
                // The Resampler is built from the first frame's sample rate and reused for every
                // later frame.
                val target = resampler ?: Resampler(frame.sampleFrequency, out).also { resampler = it }
                val pcm = frame.buffer
                // bufferLength counts interleaved values across all channels, so dividing by
                // channels gives frames: a stereo frame of 2,304 values yields 1,152 mono samples,
                // each the integer mean of left and right.
                for (index in 0 until frame.bufferLength / channels) {
                    var sum = 0
                    for (channel in 0 until channels) sum += pcm[index * channels + channel]
                    target.push(sum / channels)
                }
                // closeFrame releases the current frame so the next readFrame can advance;
                // readFrame returning null ends the loop.
                bitstream.closeFrame()
            }
        } finally {
            bitstream.close()
        }
    }

    private fun readWave(source: File, out: OutputStream) {
        RandomAccessFile(source, "r").use { file ->
            val chunk = ByteArray(8)
            var channels = 0
            var rate = 0
            var bits = 0
            var position = 12L
            // Chunks are walked from offset 12, just past the RIFF header, for as long as a full
            // 8-byte chunk header still fits in the file.
            while (position + 8 <= file.length()) {
                file.seek(position)
                file.readFully(chunk)
                // The chunk size is an unsigned 32-bit value, masked into a Long so sizes above 2
                // GiB stay positive.
                val size = ByteBuffer.wrap(chunk, 4, 4).order(ByteOrder.LITTLE_ENDIAN).int.toLong() and 0xFFFFFFFFL
                when (String(chunk, 0, 4, Charsets.US_ASCII)) {
                    "fmt " -> {
                        // Only the first 16 bytes of fmt are read, and any extension bytes are
                        // skipped by the size-based jump below. Offsets follow the PCM layout:
                        // format tag at 0, channels at 2, sample rate at 4, bits per sample at 14.
                        val format = ByteArray(16).also { file.readFully(it) }
                        val fields = ByteBuffer.wrap(format).order(ByteOrder.LITTLE_ENDIAN)
                        require(fields.getShort(0).toInt() == 1) { "仅支持未压缩的 PCM WAV" }
                        channels = fields.getShort(2).toInt()
                        rate = fields.getInt(4)
                        bits = fields.getShort(14).toInt()
                        require(channels in 1..8 && rate in 8_000..192_000 && bits in listOf(8, 16, 24, 32)) {
                            "WAV 的声道、采样率或位深不受支持"
                        }
                    }
                    "data" -> {
                        // A data chunk that comes before any fmt chunk is rejected here because
                        // channels is still 0.
                        require(channels > 0) { "WAV 缺少格式信息" }
                        val width = bits / 8
                        val resampler = Resampler(rate, out)
                        // The declared size is capped at what the file actually holds after the
                        // chunk header, so a truncated file is read up to its end.
                        val bytes = minOf(size, file.length() - position - 8)
                        // Partial trailing frames are dropped: 10 bytes of 16-bit stereo, at 4
                        // bytes a frame, give 2 frames.
                        val frames = bytes / (width * channels)
                        // Reads go in blocks of 4,096 frames; 16-bit stereo uses a 16,384-byte
                        // buffer.
                        val buffer = ByteArray(width * channels * 4096)
                        var done = 0L
                        while (done < frames) {
                            val count = minOf(4096L, frames - done).toInt()
                            file.readFully(buffer, 0, count * width * channels)
                            for (frame in 0 until count) {
                                var sum = 0L
                                for (channel in 0 until channels) {
                                    sum += sample(buffer, (frame * channels + channel) * width, width)
                                }
                                resampler.push((sum / channels).toInt())
                            }
                            done += count
                        }
                        // Only the first data chunk is converted, and anything after it is
                        // ignored.
                        return
                    }
                }
                // Chunks are padded to an even length.
                position += 8 + size + size % 2
            }
            // Reached when the walk ends without meeting a data chunk.
            error("WAV 中没有音频数据")
        }
    }

    /** One little-endian PCM sample scaled to 16 bits; 8-bit WAV samples are unsigned. */
    private fun sample(buffer: ByteArray, offset: Int, width: Int): Int {
        // For 8 bits, 0x80 is silence and maps to 0, while 0xFF maps to 127 shl 8 = 32,512. For 24
        // bits the bytes at offset+2 and offset+1 are kept and offset+0 is dropped.
        if (width == 1) return ((buffer[offset].toInt() and 0xFF) - 128) shl 8
        // The top byte carries the sign; the lower bytes beyond 16 bits are dropped.
        return (buffer[offset + width - 1].toInt() shl 8) or (buffer[offset + width - 2].toInt() and 0xFF)
    }

    /** Linear resampling to 44,100 Hz, written as 16-bit little-endian samples as they arrive. */
    private class Resampler(private val rate: Int, private val out: OutputStream) {
        /**
         * consumed counts input samples pushed so far and written counts output samples; previous
         * is the last input sample and starts at 0.
         */
        private var consumed = 0L
        private var written = 0L
        private var previous = 0

        fun push(sample: Int) {
            while (true) {
                // Where the next output sample falls on the source's time line.
                val position = written * rate.toDouble() / WaveAudio.SAMPLE_RATE
                if (position > consumed) break
                // Interpolates between previous, at source index consumed − 1, and sample, at
                // consumed. From 22,050 Hz the outputs fall at source positions 0, 0.5, 1, 1.5 and
                // so on. With previous 100, sample 300 and consumed 1, position 0.5 gives 100 +
                // 200 × 0.5 = 200 and position 1 gives 300.
                val value = previous + (sample - previous) * (position - consumed + 1)
                // Values beyond the 16-bit range are clamped, not wrapped.
                val short = value.toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
                out.write(short and 0xFF)
                out.write(short shr 8 and 0xFF)
                require(++written <= MAX_SAMPLES) { "音频时长需在 1 秒到 10 分钟之间" }
            }
            previous = sample
            consumed++
        }
    }
}
