/*
 * Runs the free catalogue's search and download jobs through StudioModel against a local Python
 * server script that is started once for the class. Each test clears the server's folder, launches
 * a fresh model and opens the free catalogue, then writes JSON records with a bundled MP3 into
 * that folder through upload before searching. The tests cover paging with duplicate removal,
 * keeping a Han query out of the server log, downloading with attribution, refusing on low space
 * or a changed licence, and cancelling.
 */
package com.telrinor.karaoke

import com.telrinor.karaoke.core.WaveAudio
import java.io.File
import java.net.Socket
import kotlin.io.path.createTempDirectory
import org.json.JSONArray
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowStatFs

/** The free catalogue's jobs through StudioModel, against the catalogue stand-in in stubs/. */
@RunWith(RobolectricTestRunner::class)
class FreeCatalogJobsTest {
    @get:Rule
    val fresh = FreshApplication()
    private lateinit var model: StudioModel

    @Before
    fun start() {
        // Clearing the folder before each test keeps uploads from earlier tests out of later
        // searches. The folder itself is created once for the whole class.
        folder.listFiles()!!.forEach { it.deleteRecursively() }
        model = fresh.launch()
        model.showFreeCatalog()
    }

    /** Puts a CC BY instrumental upload, with the test MP3 as its audio, into the stand-in's folder. */
    private fun upload(id: Int, name: String, licence: String = "https://creativecommons.org/licenses/by/4.0/") {
        // The audio file sits under content/ann, and its size is written into the record so the
        // listed raw size matches the bytes on disk.
        val audio = File(folder, "content/ann/ann_-_$id.mp3").apply { parentFile!!.mkdirs() }
        // Every upload uses the same bundled test tone, so every download decodes to the same
        // short audio.
        javaClass.getResourceAsStream("/tone-440.mp3")!!.use { audio.writeBytes(it.readBytes()) }
        val record = JSONObject().put("upload_id", "$id").put("upload_name", name).put("user_name", "ann")
            .put("user_real_name", "Ann Lee").put("upload_tags", "instrumental,piano").put("license_url", licence)
            .put("file_page_url", "https://ccmixter.org/files/ann/$id").put("upload_description_plain", "Soft piano.")
            .put("files", JSONArray().put(JSONObject().put("download_url", "https://ccmixter.org/content/ann/ann_-_$id.mp3")
                .put("file_rawsize", audio.length()).put("file_is_remote", 0)
                .put("file_format_info", JSONObject().put("mime_type", "audio/mpeg").put("ps", "0:02"))))
        // The record is saved as <id>.json, so writing it again under the same id replaces the
        // earlier record; the licence test relies on this.
        File(folder, "$id.json").writeText(record.toString())
    }

    /**
     * Sets the query, starts a new search and waits for the model's jobs to finish.
     */
    private fun search(query: String) {
        model.freeQuery = query
        model.searchFree()
        model.settle()
    }

    @Test
    fun searchPagesAndDropsDuplicates() {
        (101..112).forEach { upload(it, "Piano Etude $it") }
        // Twelve uploads, 101 to 112, come back newest first. Only ten fill the first page, 112
        // down to 103, so more remain.
        search("piano")
        assertEquals((112 downTo 103).map { "$it" }, model.freeTracks.map { it.id })
        assertTrue(model.freeHasMore)
        // A newer upload shifts the catalogue by one, so the next page repeats 103.
        upload(113, "Piano Etude 113")
        // The second page would start with 103 again, so 103 is dropped as already shown and 102
        // and 101 are appended. 113 is not added and nothing more remains, giving all twelve ids
        // from 112 down to 101.
        model.searchFree(more = true)
        model.settle()
        assertEquals((112 downTo 101).map { "$it" }, model.freeTracks.map { it.id })
        assertFalse(model.freeHasMore)
        // A query with no matches still marks the search as done, with an empty list.
        search("guitar")
        assertTrue(model.freeSearched && model.freeTracks.isEmpty())
    }

    @Test
    fun hanQueryStaysLocal() {
        upload(101, "晚风")
        // A query in Han characters is answered locally: freeLocalOnly is set, no tracks come
        // back, and the server log shows no search request carrying that encoded query.
        search("晚风")
        assertTrue(model.freeLocalOnly && model.freeSearched)
        assertTrue(model.freeTracks.isEmpty())
        assertFalse(log.readText().contains("search=%E6%99%9A"))
    }

    @Test
    fun downloadImportsTheTrackWithItsAttribution() {
        // Registers the files directory as having 100,000 blocks total, free and available, which
        // passes the model's space check.
        ShadowStatFs.registerStats(model.getApplication<android.app.Application>().filesDir, 100_000, 100_000, 100_000)
        upload(201, "Quiet Piano")
        search("quiet")
        val track = model.freeTracks.single()
        // After a successful download, the model selects the imported song and moves to its detail
        // page.
        model.downloadFree(track)
        model.settle()
        assertNull(model.error)
        val song = model.selected!!
        assertEquals(Page.DETAIL, model.page)
        assertEquals(track.attribution, song.attribution)
        assertEquals("201", song.sourceId)
        // The imported backing lasts between 2,000 and 2,150 ms, matching the two-second tone, and
        // the temporary free-201.download file in the cache is gone afterwards.
        assertTrue(WaveAudio.duration(model.library.backing(song)) in 2_000..2_150)
        assertFalse(File(model.getApplication<android.app.Application>().cacheDir, "free-201.download").exists())
    }

    @Test
    fun changedLicenceOrTooLittleSpaceIsRefused() {
        upload(301, "Quiet Piano")
        search("quiet")
        val track = model.freeTracks.single()
        // Without registered stats, the space check refuses the download with the 180 MB message.
        model.downloadFree(track)
        model.settle()
        assertEquals("请至少预留 180 MB 存储空间供下载和解码", model.error)

        ShadowStatFs.registerStats(model.getApplication<android.app.Application>().filesDir, 100_000, 100_000, 100_000)
        // Re-uploading 301 with a different licence URL, while the earlier track object is kept,
        // makes the download see a changed licence. It is refused and nothing is stored under 301.
        upload(301, "Quiet Piano", "https://creativecommons.org/licenses/by/3.0/")
        model.downloadFree(track)
        model.settle()
        assertEquals("源站许可或署名信息发生变化，请稍后重新查询再确认", model.error)
        assertNull(model.library.downloaded("301"))
    }

    @Test
    fun cancelledDownloadLeavesNoFileAndNoError() {
        ShadowStatFs.registerStats(model.getApplication<android.app.Application>().filesDir, 100_000, 100_000, 100_000)
        upload(401, "Quiet Piano")
        search("quiet")
        // downloadCancellable is checked before settle, while the download job is still running.
        model.downloadFree(model.freeTracks.single())
        assertTrue(model.downloadCancellable)
        // Cancelling leaves no error, no stored track and no cache file, and the page stays on the
        // free library instead of moving to detail.
        model.cancelDownload()
        model.settle()
        assertNull(model.error)
        assertFalse(model.downloadCancellable)
        assertNull(model.library.downloaded("401"))
        assertEquals(Page.FREE_LIBRARY, model.page)
        assertFalse(File(model.getApplication<android.app.Application>().cacheDir, "free-401.download").exists())
    }

    companion object {
        /**
         * One temporary folder serves the whole class, and the server's combined output goes to a
         * log file beside it, named after the folder.
         */
        private val folder = createTempDirectory("catalog").toFile()
        private val log = File(folder.parentFile, "${folder.name}.log")
        private lateinit var stub: Process

        @BeforeClass
        @JvmStatic
        fun startStub() {
            // The script is given the folder path, and both stdout and stderr go to the log, which
            // the Han test reads.
            stub = ProcessBuilder("python3", "stubs/catalog_stub.py", folder.path).redirectErrorStream(true)
                .redirectOutput(log).start()
            val end = System.currentTimeMillis() + 10_000
            // Polls local port 443 every 50 ms until a connection succeeds. It fails with the
            // log's contents if the process exits or 10 seconds pass.
            while (runCatching { Socket("127.0.0.1", 443).close() }.isFailure) {
                check(stub.isAlive && System.currentTimeMillis() < end) { "catalogue stand-in did not start: ${log.readText()}" }
                Thread.sleep(50)
            }
        }

        @AfterClass
        @JvmStatic
        fun stopStub() {
            // Stops the server process once all tests in the class have run.
            stub.destroy()
        }
    }
}
