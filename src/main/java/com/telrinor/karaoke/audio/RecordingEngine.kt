/*
 * Records the microphone as 16-bit mono PCM into a WAV file while a backing track plays, and holds
 * audio focus for the session. start takes focus, builds the AudioRecord and MediaPlayer, and
 * launches a worker thread. The worker reads blocks, writes them after a reserved header gap, and
 * publishes the sample count, peak level and a pitch estimate through volatile fields. Either stop
 * or release must follow start: clearing active ends the loop, the worker writes the header, and
 * the players and focus are freed. Worker errors are kept and rethrown by stop, and focus loss or
 * a worker failure calls interrupted on the main thread.
 */
package com.telrinor.karaoke.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import com.telrinor.karaoke.core.PitchDetector
import com.telrinor.karaoke.core.WaveAudio
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs

class RecordingEngine(context: Context, private val interrupted: () -> Unit) {
    private val manager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val attributes = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_MEDIA)
        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
        .build()
    /**
     * The listener calls interrupted only for negative focus changes, which are losses, and only
     * while a session is active.
     */
    private val focus = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
        .setAudioAttributes(attributes)
        .setOnAudioFocusChangeListener({ if (it < 0 && active) interrupted() }, Handler(Looper.getMainLooper()))
        .build()
    private var recorder: AudioRecord? = null
    private var player: MediaPlayer? = null
    private var worker: Thread? = null
    private var target: File? = null
    @Volatile private var active = false
    @Volatile var paused = false
        private set
    @Volatile var samples = 0L
        private set
    @Volatile var level = 0f
        private set
    @Volatile var pitchHz = 0f
        private set
    @Volatile private var failure: Exception? = null

    fun start(backing: File, voice: File) {
        require(!active) { "已有录音正在进行" }
        require(manager.requestAudioFocus(focus) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) { "音频正在被其他应用占用" }
        try {
            // The size is in bytes and is never below 8192, even when the platform minimum is
            // smaller.
            val bufferSize = maxOf(8192, AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT))
            val record = AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize)
            // The field is set before the state check so that release in the catch block frees a
            // recorder that failed to initialize.
            recorder = record
            require(record.state == AudioRecord.STATE_INITIALIZED) { "" }
            MediaPlayer().also { player = it }.apply {
                setAudioAttributes(attributes)
                setDataSource(backing.absolutePath)
                prepare()
                setVolume(0.65f, 0.65f)
            }
            target = voice
            samples = 0
            pitchHz = 0f
            failure = null
            paused = false
            // active must be true before the worker starts, or its loop would exit at once.
            active = true
            record.startRecording()
            player?.start()
            worker = Thread({
                try {
                    RandomAccessFile(voice, "rw").use { output ->
                        output.setLength(0)
                        // Leave room for the WAV header, written once recording ends
                        output.seek(WaveAudio.HEADER_SIZE.toLong())
                        val buffer = ShortArray(2048)
                        // Each sample takes two bytes, little-endian, as WAV PCM requires.
                        val bytes = ByteBuffer.allocate(buffer.size * 2).order(ByteOrder.LITTLE_ENDIAN)
                        var cycle = 0
                        while (active) {
                            val read = record.read(buffer, 0, buffer.size, AudioRecord.READ_BLOCKING)
                            // A negative read counts as an error only while active, so a read that
                            // fails after stop just ends the loop.
                            if (read < 0 && active) error("${read})")
                            // While paused, capture goes on but the blocks are discarded, so
                            // paused time is left out of both the file and samples.
                            if (read > 0 && !paused) {
                                var peak = 0
                                bytes.clear()
                                for (index in 0 until read) {
                                    peak = maxOf(peak, abs(buffer[index].toInt()))
                                    bytes.putShort(buffer[index])
                                }
                                output.write(bytes.array(), 0, read * 2)
                                samples += read
                                // A peak of 16384 gives a level of 0.5.
                                level = peak / 32768f
                                // Pitch is estimated on every third written block, and a null
                                // result from the detector becomes 0.
                                cycle++
                                if (cycle % 3 == 0) pitchHz = PitchDetector.frequency(buffer, read) ?: 0f
                            }
                        }
                        // The header uses the final sample count and is skipped if the loop
                        // throws.
                        WaveAudio.writeHeader(output, samples)
                    }
                } catch (error: Exception) {
                    failure = error
                    Handler(Looper.getMainLooper()).post { interrupted() }
                }
            }, "telrinor-recording")
            worker?.start()
        } catch (error: Exception) {
            // This undoes any partial setup and frees focus before rethrowing.
            release()
            throw error
        }
    }

    fun togglePause() {
        if (!active) return
        paused = !paused
        if (paused) player?.pause() else player?.start()
    }

    fun stop(): File {
        active = false
        // Stopping the recorder unblocks the worker's blocking read.
        runCatching { recorder?.stop() }
        worker?.join(3_000)
        val stillRunning = worker?.isAlive == true
        player?.release(); player = null
        recorder?.release(); recorder = null
        manager.abandonAudioFocusRequest(focus)
        // The players and focus are already released, so they stay freed even when this check
        // throws.
        require(!stillRunning) { "录音线程未能停止，请重新打开应用" }
        failure?.let { throw it }
        val result = checkNotNull(target) { "" }
        // One second equals SAMPLE_RATE samples.
        require(samples >= SAMPLE_RATE) { "录音不足一秒，请重新录制" }
        return result
    }

    fun release() {
        active = false
        runCatching { recorder?.stop() }
        runCatching { worker?.join(3_000) }
        runCatching { recorder?.release() }
        recorder = null
        runCatching { player?.release() }
        player = null
        manager.abandonAudioFocusRequest(focus)
    }

    /**
     * Paused time is excluded, and a count of half of SAMPLE_RATE gives 500.
     */
    val elapsedMs: Long get() = samples * 1000 / SAMPLE_RATE

    companion object {
        private const val SAMPLE_RATE = WaveAudio.SAMPLE_RATE
    }
}
