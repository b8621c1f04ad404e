/*
 * Runs RecordingEngine against Robolectric's AudioRecord, fed a 440 Hz tone in real time, with
 * MediaPlayer set to accept any backing. The first test checks live pitch and level, pausing, and
 * the WAV that stop returns. The second test expects a take shorter than a second to be refused.
 */
package com.telrinor.karaoke.audio

import com.telrinor.karaoke.playAnyMedia
import com.telrinor.karaoke.singInto
import java.io.File
import java.io.RandomAccessFile
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RecordingEngineTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * The backing is a header-sized file of zero bytes, which is enough because the player accepts
     * any file.
     */
    private val backing = File(context.filesDir, "backing.wav").apply { writeBytes(ByteArray(44)) }
    private val voice = File(context.filesDir, "voice.wav")

    @Test
    fun takeOfATone() {
        playAnyMedia()
        singInto { 440.0 }
        val engine = RecordingEngine(context) {}
        engine.start(backing, voice)
        Thread.sleep(700)
        assertTrue("pitch ${engine.pitchHz}", abs(engine.pitchHz - 440f) < 5f)
        assertTrue(engine.level > 0.3f)
        engine.togglePause()
        val paused = engine.samples
        Thread.sleep(300)
        // While paused, the sample count may grow by at most 2,048.
        assertTrue(engine.samples - paused <= 2_048)
        engine.togglePause()
        Thread.sleep(900)
        val file = engine.stop()
        assertEquals(voice, file)
        val header = ByteArray(44).also { RandomAccessFile(voice, "r").use { wav -> wav.readFully(it) } }
        assertEquals("RIFF", String(header, 0, 4))
        // Each sample takes two bytes, both in the file's data and in the header's size field.
        assertEquals(engine.samples * 2, voice.length() - 44)
        assertEquals(engine.samples * 2, java.nio.ByteBuffer.wrap(header, 40, 4).order(java.nio.ByteOrder.LITTLE_ENDIAN).int.toLong())
    }

    @Test
    fun takeShorterThanASecondIsRefused() {
        playAnyMedia()
        singInto { 440.0 }
        val engine = RecordingEngine(context) {}
        engine.start(backing, voice)
        Thread.sleep(200)
        assertEquals("录音不足一秒，请重新录制", runCatching { engine.stop() }.exceptionOrNull()?.message)
    }
}
