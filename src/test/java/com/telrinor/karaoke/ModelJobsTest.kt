/*
 * Drives StudioModel directly, with no screen, through its library, pitch-reference, take, save,
 * share, export, rename, backup, restore and cache jobs. Each test starts a new application and
 * model. Jobs finish on real IO threads, so every call is followed by settle before its effects
 * are read. Picked documents are faked on the content resolver. Takes come from a tone WAV written
 * as the draft file and then resumed, so a test chooses the pitch the scorer hears.
 */
package com.telrinor.karaoke

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.telrinor.karaoke.core.PitchScore
import com.telrinor.karaoke.data.FreeTrack
import com.telrinor.karaoke.data.Recording
import com.telrinor.karaoke.data.Song
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** StudioModel's library, catalogue and audio jobs, on the model that MainActivity creates. */
@RunWith(RobolectricTestRunner::class)
class ModelJobsTest {
    @get:Rule
    val fresh = FreshApplication()
    private lateinit var model: StudioModel
    private lateinit var context: Context

    @Before
    fun start() {
        playAnyMedia()
        model = fresh.launch()
        context = model.getApplication()
    }

    private fun readable(text: String) = readable(text.toByteArray())

    /**
     * The array's identity hash keys the URI, so two calls with equal text still get separate
     * URIs. Each URI serves its bytes through a single ByteArrayInputStream, so it can be read
     * only once.
     */
    private fun readable(bytes: ByteArray) = Uri.parse("content://picked/${bytes.hashCode()}").also {
        shadowOf(context.contentResolver).registerInputStream(it, ByteArrayInputStream(bytes))
    }

    private fun writable(name: String) = Uri.parse("content://picked/$name") to ByteArrayOutputStream().also {
        shadowOf(context.contentResolver).registerOutputStream(Uri.parse("content://picked/$name"), it)
    }

    /** A downloaded CC BY song, as the free catalogue would import it, with a 20 s backing. */
    private fun creditedSong(): Song {
        // A 20 s, 220 Hz tone serves as the downloaded audio, and its byte length is passed as the
        // track's size.
        val source = File(context.cacheDir, "quiet.wav").also { writeTone(it, 20_000) { 220.0 } }
        // The page and audio URLs have the shapes that FreeMusicPolicyTest accepts, and the
        // licence is CC BY 4.0 in canonical form. The 20_000 matches the tone's length in ms.
        val track = FreeTrack("9001", "Quiet Piano", "Ann Lee", "", 20_000, "https://ccmixter.org/files/ann/9001",
            "https://creativecommons.org/licenses/by/4.0/", "https://ccmixter.org/content/ann/quiet.mp3", source.length(), "Soft piano.")
        model.library.importFree(track, source)
        // The library gives the song its own id, so the import is found by the catalogue id it
        // keeps as sourceId.
        val song = model.library.songs().first { it.sourceId == "9001" }
        model.favorite(song)
        model.settle()
        return model.songs.first { it.id == song.id }
    }

    /** A take on [song] left as a draft whose header still counts no samples, then resumed. */
    private fun resumeTake(song: Song, hz: (Long) -> Double = ::trainingPitch) {
        // A header counting zero samples is what an unfinished take leaves. Resuming is expected
        // to rebuild the counts from the file length, as the training test checks.
        writeTone(model.draftFile, 20_000, headerSamples = 0, hz = hz)
        // The draft is tied to its song by the draftSong key. commit writes synchronously, so
        // resumeDraft can read the key.
        context.getSharedPreferences("studio", Context.MODE_PRIVATE).edit().putString("draftSong", song.id).commit()
        model.resumeDraft()
        model.settle()
    }

    private fun savedWork(song: Song): Recording {
        resumeTake(song)
        model.save()
        model.settle()
        return model.works.first()
    }

    @Test
    fun favouriteAndPitchReferenceImport() {
        val song = creditedSong()
        assertTrue(song.favorite)
        model.favorite(song)
        model.settle()
        assertFalse(model.songs.first { it.id == song.id }.favorite)

        model.open(song)
        // A reference with a valid header and one note at MIDI 99 is expected to be refused,
        // setting error and leaving the song's reference blank.
        model.importPitchReference(readable("start_ms,end_ms,midi\n0,500,99"))
        model.settle()
        assertNotNull(model.error)
        assertEquals("", model.selected!!.pitchReference)
        model.importPitchReference(readable(PitchScore.TRAINING_CSV))
        model.settle()
        assertEquals(PitchScore.TRAINING_CSV, model.selected!!.pitchReference)
        assertEquals(PitchScore.TRAINING_CSV, model.library.songs().first { it.id == song.id }.pitchReference)
    }

    @Test
    fun trainingTakeFromAStaleDraftIsScoredAndSaved() {
        model.openTraining()
        model.settle()
        val training = model.selected!!
        assertEquals(Page.DETAIL, model.page)
        assertTrue(training.pitchReference.isNotBlank())

        resumeTake(training)
        assertEquals(Page.EDITOR, model.page)
        // Elapsed comes from the data on disk, which is 20 s of tone, even though the header
        // counted none.
        assertEquals(20_000L, model.elapsed)
        RandomAccessFile(model.draftFile, "r").use { file ->
            file.seek(40)
            // Bytes 40 to 43 hold the data size in little-endian order, hence reverseBytes on
            // readInt. For 20 s at 44.1 kHz that is 882,000 samples × 2 = 1,764,000 bytes.
            assertEquals(model.draftFile.length() - 44, Integer.reverseBytes(file.readInt()).toLong())
        }
        val score = model.score!!
        assertTrue("points ${score.points}", score.points >= 90)

        model.save()
        model.settle()
        assertEquals(Page.WORKS, model.page)
        assertEquals(score.summary, model.works.single().scoreSummary)
        assertFalse(model.hasDraft)

        // A take a tritone away from every guide note earns nothing.
        resumeTake(training) { trainingPitch(it) * 1.41 }
        // 1.41 is close to 2^(6/12), which is six semitones. The first guide note, C4 at 261.6 Hz,
        // is therefore sung near 368.9 Hz.
        assertTrue("points ${model.score!!.points}", model.score!!.points <= 10)
    }

    @Test
    fun creditedWorkIsSharedAndExportedWithItsAttribution() {
        val song = creditedSong()
        val work = savedWork(song)
        assertTrue(work.attribution.startsWith(song.attribution))

        var chooser: Intent? = null
        model.shareWork(work) { chooser = it }
        model.settle()
        assertNull(model.error)
        @Suppress("DEPRECATION")
        val stream = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.telrinor.karaoke.files", stream.authority)
        assertTrue(infoComment(context.contentResolver.openInputStream(stream)!!.readBytes()).startsWith(song.attribution))

        val (workUri, workOut) = writable("work.wav")
        model.export(work, workUri)
        model.settle()
        // Export writes the work's attribution exactly, while the shared copy's comment only has
        // to start with the song's attribution.
        assertEquals(work.attribution, infoComment(workOut.toByteArray()))
        val (sourceUri, sourceOut) = writable("source.wav")
        model.exportSource(song, sourceUri)
        model.settle()
        assertEquals(song.attribution, infoComment(sourceOut.toByteArray()))
    }

    /** The ICMT text of a WAV's trailing LIST/INFO chunk. */
    private fun infoComment(wav: ByteArray): String {
        val text = String(wav, Charsets.ISO_8859_1)
        // The RIFF size must cover the whole file minus its first 8 bytes, which shows that the
        // appended LIST chunk was counted.
        assertEquals(text.length - 8, java.nio.ByteBuffer.wrap(wav, 4, 4).order(java.nio.ByteOrder.LITTLE_ENDIAN).int)
        // The last ICMT is used, and the offset of 8 skips its id and its 4-byte size.
        val start = text.lastIndexOf("ICMT") + 8
        return String(wav, start, text.indexOf('\u0000', start) - start, Charsets.UTF_8)
    }

    @Test
    fun workIsRenamedBackedUpRestoredAndCacheCleared() {
        val work = savedWork(creditedSong())
        model.renameWork(work, "   ")
        model.settle()
        assertNotNull(model.error)
        model.renameWork(work, "  晚风 · 第二遍 ")
        model.settle()
        assertEquals("晚风 · 第二遍", model.works.single().title)

        val (backupUri, backup) = writable("backup.zip")
        model.backup(backupUri)
        model.settle()
        model.shareWork(work) {}
        model.settle()
        val leftover = File(context.cacheDir, "free-1.download").apply { writeText("partial") }
        model.clearCache()
        model.settle()
        // Clearing removes the share folder, the mix file and partial downloads, but the next line
        // expects the saved work to stay.
        assertFalse(File(context.cacheDir, "share").exists() || model.mixFile.exists() || leftover.exists())
        assertTrue(model.library.workFile(model.works.single()).isFile)

        File(context.filesDir, "library").deleteRecursively()
        // With the library folder gone, a new model on the same application starts with no works.
        val restored = fresh.launch()
        assertTrue(restored.works.isEmpty())
        restored.restore(readable(backup.toByteArray()))
        restored.settle()
        assertNull(restored.error)
        // The downloaded song and the work are new; the built-in songs were already there.
        assertEquals("恢复完成，新增 2 个文件。已有同 ID 内容不会被覆盖", restored.notice)
        assertEquals("晚风 · 第二遍", restored.works.single().title)
        assertEquals(work.attribution, restored.works.single().attribution)
    }
}
