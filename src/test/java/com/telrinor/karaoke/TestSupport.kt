package com.telrinor.karaoke

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import com.telrinor.karaoke.core.WaveAudio
import java.io.File
import java.io.RandomAccessFile
import kotlin.math.PI
import kotlin.math.sin
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * Robolectric makes a new Application, with new folders, for every test, while AndroidViewModelFactory
 * keeps the first one and FileProvider the first one's roots in statics, which a real process never
 * sees change: they are forgotten before the test's activity starts (order 0).
 */
class FreshApplication : TestWatcher() {
    override fun starting(description: Description) {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /** The model as MainActivity's factory creates it, in a new process, once the library is ready. */
    fun launch(): StudioModel = StudioModel(RuntimeEnvironment.getApplication()).apply { settle() }
}

/** The model that MainActivity holds. */
internal fun ComponentActivity.studioModel() = ViewModelProvider(this)[StudioModel::class.java]

/** Runs the main looper until the model's task and catalogue load are over (IO work runs on real threads). */
internal fun StudioModel.settle(timeoutMs: Long = 60_000) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (!busy && !freeLoading) return
        check(System.currentTimeMillis() < end) { "still busy: $taskLabel" }
        Thread.sleep(5)
    }
}

/** Robolectric's MediaPlayer stand-in plays any file for [durationMs]. */
internal fun playAnyMedia(durationMs: Int = 40_000) {
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(durationMs, 0) }
}

/** Robolectric's microphone stand-in hears a sine tone whose pitch follows [hz], in real time. */
internal fun singInto(hz: (Long) -> Double) {
    var sample = 0L
    ShadowAudioRecord.setSourceProvider {
        object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                Thread.sleep(sizeInShorts * 1000L / 44_100)
                for (index in 0 until sizeInShorts) {
                    audioData[offsetInShorts + index] = tone(sample++, hz)
                }
                return sizeInShorts
            }
        }
    }
}

private fun tone(sample: Long, hz: (Long) -> Double): Short =
    (sin(2 * PI * hz(sample * 1000 / 44_100) * sample / 44_100) * 12_000).toInt().toShort()

/** Writes a 16-bit mono 44.1 kHz WAV of a tone following [hz]; the header counts [headerSamples]. */
internal fun writeTone(file: File, durationMs: Long, headerSamples: Long? = null, hz: (Long) -> Double) {
    val samples = durationMs * 44_100 / 1000
    RandomAccessFile(file, "rw").use { out ->
        out.setLength(0)
        val data = ByteArray((samples * 2).toInt())
        for (index in 0 until samples.toInt()) {
            val value = tone(index.toLong(), hz).toInt()
            data[index * 2] = value.toByte()
            data[index * 2 + 1] = (value shr 8).toByte()
        }
        out.seek(44)
        out.write(data)
        WaveAudio.writeHeader(out, headerSamples ?: samples)
    }
}

/** The pitch of the training song's guide at a time, in Hz (its reference notes, A4 outside them). */
internal fun trainingPitch(timeMs: Long): Double {
    val midi = listOf(2000L to 60, 4000L to 62, 6000L to 64, 8000L to 65, 10000L to 67, 12000L to 65, 14000L to 64, 16000L to 60)
        .lastOrNull { timeMs >= it.first }?.second ?: 69
    return 440.0 * Math.pow(2.0, (midi - 69) / 12.0)
}
