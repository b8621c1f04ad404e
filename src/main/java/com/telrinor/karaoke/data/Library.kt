/*
 * Keeps the song and recording catalog in one JSON file under app storage, with each entry's audio
 * as a WAV named by its id in a songs or works folder. load() must run before anything else: it
 * reads the catalog, merges in the built-in songs and synthesizes any missing built-in audio. Each
 * change replaces the in-memory song or work list and writes the whole catalog through AtomicFile
 * in persist(). On failure it puts back the earlier list and removes or restores the files it
 * touched. Backups are zip archives of the catalog plus every WAV, and a restore stages, validates
 * and merges them.
 */
package com.telrinor.karaoke.data

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.util.AtomicFile
import com.telrinor.karaoke.audio.AudioImporter
import com.telrinor.karaoke.core.FreeMusicPolicy
import com.telrinor.karaoke.core.Lyrics
import com.telrinor.karaoke.core.PitchScore
import com.telrinor.karaoke.core.WaveAudio
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject

/** 读完整个流，但严格控制内存上限，超出即视为超大文件并拒绝。 */
private fun InputStream.readBytesLimited(limit: Int): ByteArray {
    val buffer = ByteArrayOutputStream()
    val chunk = ByteArray(4096)
    while (true) {
        val read = read(chunk)
        if (read < 0) break
        if (buffer.size() + read > limit) throw IllegalArgumentException("歌词文件过大")
        buffer.write(chunk, 0, read)
    }
    return buffer.toByteArray()
}

class Library(private val context: Context) : SongCatalog {
    private val root = File(context.filesDir, "library").apply { mkdirs() }
    private val songFolder = File(root, "songs").apply { mkdirs() }
    private val workFolder = File(root, "works").apply { mkdirs() }
    private val metadata = AtomicFile(File(root, "catalog.json"))
    /**
     * Both lists are only ever replaced, never changed in place, so keeping the old reference is
     * enough for the rollback each method does when persist() fails.
     */
    private var songItems: List<Song> = emptyList()
    private var workItems: List<Recording> = emptyList()

    fun load() {
        // AtomicFile keeps a .bak copy while writing and openRead() falls back to it, so either
        // file means a saved catalog exists; with neither, the library starts with built-ins only.
        if (metadata.baseFile.exists() || File(metadata.baseFile.path + ".bak").exists()) {
            val document = JSONObject(metadata.openRead().bufferedReader().use { it.readText() })
            val songsJson = document.getJSONArray("songs")
            songItems = (0 until songsJson.length()).map { index ->
                val item = songsJson.getJSONObject(index)
                Song(item.getString("id"), item.getString("title"), item.getString("artist"),
                    item.getLong("duration"), item.getLong("color"), item.getBoolean("local"),
                    item.optBoolean("favorite"), item.optString("lyrics"), item.optString("sourceId"),
                    item.optString("sourceUrl"), item.optString("licenseUrl"), item.optString("attribution"),
                    item.optLong("verifiedAt"), item.optString("pitchReference"))
            }
            val worksJson = document.getJSONArray("works")
            workItems = (0 until worksJson.length()).map { index ->
                val item = worksJson.getJSONObject(index)
                Recording(item.getString("id"), item.getString("title"), item.getString("songId"),
                    item.getLong("duration"), item.getLong("createdAt"), item.optString("attribution"),
                    item.optString("scoreSummary"))
            }.filter { workFile(it).isFile }
        }
        val demos = listOf(
            Song("demo-dawn", "晨光练习曲", "拾音原创 · 舒缓和弦", 40_000L, 0xFFEBA477,
                false, lyrics = """
                    [00:00.00]晨光练习曲 · 原创伴奏
                    [00:04.00]放松肩膀，轻轻吸气
                    [00:09.00]用「啊」跟随和弦
                    [00:15.00]保持呼吸，听见自己的声音
                    [00:22.00]试着把声音唱得更连贯
                    [00:30.00]慢慢收尾，让余音落下
                    [00:37.00]今天也为自己唱一首
                """.trimIndent()),
            Song("demo-night", "晚风练习曲", "拾音原创 · 轻柔节拍", 40_000L, 0xFF9290C6,
                false, lyrics = """
                    [00:00.00]晚风练习曲 · 原创伴奏
                    [00:04.00]戴上耳机，听见节拍
                    [00:10.00]轻声哼唱，不必着急
                    [00:17.00]用「呜」连接每个音
                    [00:25.00]保持稳定，慢慢呼气
                    [00:33.00]让声音自然结束
                """.trimIndent()),
            Song("demo-island", "晴空练习曲", "拾音原创 · 日常开嗓", 40_000L, 0xFF76ADA6,
                false, lyrics = """
                    [00:00.00]晴空练习曲 · 原创伴奏
                    [00:05.00]先听一小节，再开始
                    [00:12.00]自由哼唱，找到舒适的音域
                    [00:20.00]每一个声音都值得被听见
                    [00:29.00]轻松唱完这段旋律
                    [00:37.00]练习完成
                """.trimIndent())
        )
        // Built-ins already in the catalog are skipped so their stored state wins; e.g. a saved
        // demo-dawn marked favorite keeps that flag, and only unseen built-ins are put in front of
        // the stored list.
        val builtInSongs = demos + ChineseSongbook.songs
        val existingIds = songItems.map { it.id }.toSet()
        songItems = builtInSongs.filterNot { it.id in existingIds } + songItems
        // The index counts only built-in songs, so each demo gets its own generated melody.
        songItems.filter { !it.local }.forEachIndexed { index, song ->
            if (!backing(song).isFile) {
                // Missing audio is rebuilt on every load, with the generator picked by id; the
                // training song uses the pitch exercise generator.
                if (song.id == "pitch-training") PitchScore.createTraining(backing(song))
                else if (song.id.startsWith("original-zh-")) {
                    // These ids end in a 1-based number, so original-zh-3 gives melody index 2; a
                    // non-numeric suffix makes toInt() throw.
                    val melodyIndex = song.id.removePrefix("original-zh-").toInt() - 1
                    WaveAudio.synthesizeSong(backing(song), melodyIndex)
                } else WaveAudio.synthesize(backing(song), index)
            }
        }
        // Writes the merged list so newly added built-ins and dropped recordings reach the catalog
        // file.
        persist()
    }

    override fun songs() = songItems
    fun works() = workItems.sortedByDescending { it.createdAt }
    /**
     * Audio paths come from ids alone, which is why restore and imports restrict ids to letters,
     * digits, _ and -.
     */
    override fun backing(song: Song) = File(songFolder, "${song.id}.wav")
    fun workFile(work: Recording) = File(workFolder, "${work.id}.wav")
    fun lyricLines(song: Song) = Lyrics.parse(song.lyrics)

    /**
     * Returns the stored training song if present, otherwise creates its audio and entry. Each
     * pitch reference row is start_ms,end_ms,midi and lines up with a 2-second lyric line, e.g.
     * 2000–4000 ms at MIDI 60, which is C4.
     */
    fun training(): Song {
        songItems.firstOrNull { it.id == "pitch-training" }?.let { return it }
        val song = Song("pitch-training", "音阶跟唱 · 评分练习",
            "拾音原创 · 戴耳机跟随引导音", 20_000L, 0xFF6C98B1, false, lyrics = """
                [00:00.00]准备：请戴上耳机
                [00:02.00]Do · C4
                [00:04.00]Re · D4
                [00:06.00]Mi · E4
                [00:08.00]Fa · F4
                [00:10.00]Sol · G4
                [00:12.00]Fa · F4
                [00:14.00]Mi · E4
                [00:16.00]Do · C4
                [00:18.00]练习结束
            """.trimIndent(), pitchReference = """
                start_ms,end_ms,midi
                2000,4000,60
                4000,6000,62
                6000,8000,64
                8000,10000,65
                10000,12000,67
                12000,14000,65
                14000,16000,64
                16000,18000,60
            """.trimIndent())
        // If audio creation or persist() fails, the list is put back and the WAV it may have
        // written is deleted before rethrowing.
        val previous = songItems
        try {
            PitchScore.createTraining(backing(song))
            songItems = songItems + song
            persist()
            return song
        } catch (failure: Exception) {
            songItems = previous
            backing(song).delete()
            throw failure
        }
    }

    /**
     * Reads at most 200,000 bytes as UTF-8 and stores the raw text once it parses against the
     * song's length; the parse result itself is not kept.
     */
    fun importReference(song: Song, uri: Uri): Song {
        val text = context.contentResolver.openInputStream(uri)
            ?.use { it.readBytesLimited(200_000).toString(Charsets.UTF_8) }
            ?: throw IllegalStateException("无法读取标准音高文件")
        PitchScore.parse(text, song.durationMs)
        val updated = song.copy(pitchReference = text)
        val previous = songItems
        songItems = songItems.map { if (it.id == song.id) updated else it }
        try {
            persist()
            return updated
        } catch (failure: Exception) {
            songItems = previous
            throw failure
        }
    }

    fun renameWork(work: Recording, title: String) {
        // The trimmed title must be non-empty, but the 80 limit counts the untrimmed text; the
        // stored title is trimmed, so "  Hi  " is saved as "Hi".
        require(title.trim().isNotEmpty() && title.length <= 80) { "作品名称需为 1–80 个字符" }
        val previous = workItems
        workItems = workItems.map { if (it.id == work.id) it.copy(title = title.trim()) else it }
        try {
            persist()
        } catch (failure: Exception) {
            workItems = previous
            throw failure
        }
    }

    /**
     * Deletes in three steps: rename the WAV to a .deleting file, save the catalog without the
     * entry, then delete the renamed file. If saving fails the file is renamed back, so catalog
     * and folder still agree; a missing WAV skips the rename.
     */
    fun deleteWork(work: Recording) {
        val file = workFile(work)
        val tombstone = File(workFolder, "${work.id}.deleting")
        val movedOriginal = !file.exists() || file.renameTo(tombstone)
        // A failed rename stops here with IllegalArgumentException before any list change.
        require(movedOriginal) { "无法移除作品文件" }
        val previous = workItems
        workItems = workItems.filterNot { it.id == work.id }
        try {
            persist()
        } catch (failure: Exception) {
            workItems = previous
            tombstone.renameTo(file)
            throw failure
        }
        tombstone.delete()
    }

    /**
     * Same tombstone steps as deleteWork; only songs with local set may be deleted.
     */
    fun deleteSong(song: Song) {
        require(song.local) { "内置练习曲不能删除" }
        val file = backing(song)
        val tombstone = File(songFolder, "${song.id}.deleting")
        val movedOriginal = !file.exists() || file.renameTo(tombstone)
        require(movedOriginal) { "无法移除音频文件" }
        val previous = songItems
        songItems = songItems.filterNot { it.id == song.id }
        try {
            persist()
        } catch (failure: Exception) {
            songItems = previous
            tombstone.renameTo(file)
            throw failure
        }
        tombstone.delete()
    }

    /**
     * File.length() returns 0 for a missing file, so absent audio adds nothing instead of failing.
     */
    fun storageBytes(): Long = songItems.sumOf { backing(it).length() } +
        workItems.sumOf { workFile(it).length() }

    /**
     * Writes the committed catalog file, then each listed WAV under songs/ or works/, the same
     * names restoreBackup accepts. A missing WAV aborts mid-archive, and closing the zip also
     * closes output.
     */
    fun exportBackup(output: OutputStream) {
        ZipOutputStream(output).use { zip ->
            fun add(name: String, file: File) {
                require(file.isFile) { "备份文件缺失：$name" }
                zip.putNextEntry(ZipEntry(name))
                file.inputStream().use { it.copyTo(zip) }
                zip.closeEntry()
            }
            add("catalog.json", metadata.baseFile)
            songItems.forEach { add("songs/${it.id}.wav", backing(it)) }
            workItems.forEach { add("works/${it.id}.wav", workFile(it)) }
        }
    }

    /**
     * Returns how many WAV files were newly copied in. Entries are unpacked into a fresh cache
     * folder, checked and merged, and ids already in the library keep their current entry and
     * file. Any failure restores both lists and deletes copied files, and the staging folder is
     * always removed.
     */
    fun restoreBackup(input: InputStream): Int {
        // Accepts only 16-bit mono 44.1 kHz PCM WAV files between 1 second and 10 minutes long.
        fun validateBackupFile(staging: File, id: String, folder: String): File {
            // Restricting ids to letters, digits, _ and -, at most 100 long, keeps the built path
            // inside the staging folder.
            require(Regex("[a-zA-Z0-9_-]{1,100}").matches(id)) { "备份 ID 无效" }
            val file = File(staging, "$folder/$id.wav")
            require(file.isFile) { "备份音频缺失" }
            file.inputStream().use { stream ->
                val header = ByteArray(WaveAudio.HEADER_SIZE)
                // Offsets follow the canonical WAV header layout: RIFF at 0, WAVE at 8 and the
                // data chunk tag at 36. A fmt chunk of exactly 16 bytes must therefore come right
                // before data.
                require(stream.read(header) == WaveAudio.HEADER_SIZE &&
                    String(header, 0, 4) == "RIFF" && String(header, 8, 4) == "WAVE" &&
                    String(header, 36, 4) == "data") { "备份音频格式无效" }
                val buffer = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN)
                val dataBytes = buffer.getInt(40)
                // Checks fmt size 16, format 1 (PCM), 1 channel, the app's sample rate, 16 bits,
                // and a data size equal to the bytes after the header, so trailing chunks are
                // refused; 88,200 data bytes is 44,100 samples × 2 bytes.
                require(buffer.getInt(16) == 16 && buffer.getShort(20).toInt() == 1 &&
                    buffer.getShort(22).toInt() == 1 && buffer.getInt(24) == WaveAudio.SAMPLE_RATE &&
                    buffer.getShort(34).toInt() == 16 && buffer.getInt(40).toLong() == file.length() - WaveAudio.HEADER_SIZE &&
                    dataBytes in 88_200..52_920_000) { "备份音频编码或长度无效" }
            }
            return file
        }

        // A random folder name keeps parallel or leftover restores from mixing files.
        val staging = File(context.cacheDir, "restore-${UUID.randomUUID()}").apply { mkdirs() }
        val createdFiles = mutableListOf<File>()
        val previousSongs = songItems
        val previousWorks = workItems
        try {
            var archiveBytes = 0L
            val received = mutableSetOf<String>()
            ZipInputStream(input).use { zip ->
                while (true) {
                    val entry = zip.nextEntry ?: break
                    val name = entry.name
                    // Only catalog.json and songs/ or works/ WAVs with plain id names are allowed,
                    // which rejects directories and names such as ../x before any file is created.
                    require(!entry.isDirectory &&
                        (name == "catalog.json" || Regex("(songs|works)/[a-zA-Z0-9_-]{1,100}\\.wav").matches(name))) {
                        "备份含有不安全的路径"
                    }
                    // add() returns false for a repeated name; the 1,000 cap allows catalog.json
                    // plus the 999 entries checked below.
                    require(received.add(name) && received.size <= 1_000) { "备份包含重复文件或文件过多" }
                    val target = File(staging, name)
                    // Creates songs/ or works/ inside staging on first use; catalog.json needs no
                    // subfolder.
                    target.parentFile?.mkdirs()
                    var entryBytes = 0L
                    target.outputStream().use { output ->
                        val buffer = ByteArray(32 * 1024)
                        while (true) {
                            val read = zip.read(buffer)
                            if (read < 0) break
                            entryBytes += read
                            archiveBytes += read
                            // The 60 MiB cap (62,914,560 bytes) sits above the largest WAV that
                            // validation accepts (52,920,044 bytes). archiveBytes adds up all entries, so
                            // the whole archive is capped at 512 MiB.
                            val limit = if (name == "catalog.json") 4L * 1_024 * 1_024 else 60L * 1_024 * 1_024
                            require(entryBytes <= limit && archiveBytes <= 512L * 1_024 * 1_024) {
                                "备份超过恢复大小上限（512 MB）"
                            }
                            output.write(buffer, 0, read)
                        }
                    }
                    zip.closeEntry()
                }
            }
            // If the archive had no catalog.json, readText() throws FileNotFoundException and the
            // restore rolls back.
            val document = JSONObject(File(staging, "catalog.json").readText())
            // optInt gives 0 when schema is absent, which is rejected; persist() writes 3.
            require(document.optInt("schema") in 1..3) { "不支持的备份版本" }
            val songsJson = document.getJSONArray("songs")
            val worksJson = document.getJSONArray("works")
            require(songsJson.length() + worksJson.length() <= 999) { "备份条目过多" }
            // Each song's duration comes from its validated WAV, not the catalog, and title and
            // artist are cut to 500 and 1,000 characters.
            val importedSongs = (0 until songsJson.length()).map { index ->
                val item = songsJson.getJSONObject(index)
                val id = item.getString("id")
                val file = validateBackupFile(staging, id, "songs")
                val pitchReference = item.optString("pitchReference")
                // A stored pitch reference must parse against that WAV's length, or the whole
                // restore fails.
                if (pitchReference.isNotBlank()) PitchScore.parse(pitchReference, WaveAudio.duration(file))
                Song(id, item.getString("title").take(500), item.getString("artist").take(1_000),
                    WaveAudio.duration(file), item.getLong("color"), item.getBoolean("local"),
                    item.optBoolean("favorite"), item.optString("lyrics"), item.optString("sourceId"),
                    item.optString("sourceUrl"), item.optString("licenseUrl"), item.optString("attribution"),
                    item.optLong("verifiedAt"), pitchReference)
            }
            val importedWorks = (0 until worksJson.length()).map { index ->
                val item = worksJson.getJSONObject(index)
                val id = item.getString("id")
                val file = validateBackupFile(staging, id, "works")
                // Titles are cut to 80 characters, the same limit renameWork and saveMix keep.
                Recording(id, item.getString("title").take(80), item.getString("songId"),
                    WaveAudio.duration(file), item.getLong("createdAt"), item.optString("attribution"),
                    item.optString("scoreSummary"))
            }
            // File names are already unique, but the catalog could list one id twice; this check
            // stops that before any copying.
            require(importedSongs.map { it.id }.distinct().size == importedSongs.size &&
                importedWorks.map { it.id }.distinct().size == importedWorks.size) { "备份包含重复 ID" }
            // Only ids not yet in the library get their WAV copied. An existing file with no
            // catalog entry stops the restore instead of being overwritten, and the destination is
            // recorded before copyTo so a partial copy is deleted on rollback.
            importedSongs.filterNot { song -> songItems.any { it.id == song.id } }.forEach { song ->
                val destination = backing(song)
                require(!destination.exists()) { "存在未登记的同名音频，恢复已停止" }
                createdFiles += destination
                File(staging, "songs/${song.id}.wav").copyTo(destination)
            }
            importedWorks.filterNot { work -> workItems.any { it.id == work.id } }.forEach { work ->
                val destination = workFile(work)
                require(!destination.exists()) { "存在未登记的同名作品，恢复已停止" }
                createdFiles += destination
                File(staging, "works/${work.id}.wav").copyTo(destination)
            }
            // distinctBy keeps the first occurrence, so current entries win over backup entries
            // with the same id.
            songItems = (songItems + importedSongs).distinctBy { it.id }
            workItems = (workItems + importedWorks).distinctBy { it.id }
            persist()
            // Counts songs and works together; ids already present add nothing.
            return createdFiles.size
        } catch (failure: Exception) {
            songItems = previousSongs
            workItems = previousWorks
            // Only files this call created are deleted; files already in the library are left
            // alone.
            createdFiles.forEach { it.delete() }
            throw failure
        } finally {
            staging.deleteRecursively()
        }
    }

    /**
     * Counts a track as downloaded only when its WAV still exists, so an entry with missing audio
     * is downloaded again.
     */
    fun downloaded(sourceId: String): Song? = songItems.firstOrNull { it.sourceId == sourceId && backing(it).isFile }

    /**
     * Checks the license and the source page URL, then returns an existing download if there is
     * one. Otherwise it normalizes the file into songs/ under a prefixed id and stores the track's
     * attribution, with the import moment as verification time.
     */
    fun importFree(track: FreeTrack, source: File): Song {
        require(FreeMusicPolicy.license(track.licenseUrl) != null &&
            FreeMusicPolicy.safeUrl(track.sourceUrl, "page")) { "不支持该素材的许可或来源" }
        downloaded(track.id)?.let { return it }
        val id = "ccmixter-${track.id}"
        // Track ids must be all digits, so the id gives a plain file name.
        require(Regex("\\d+").matches(track.id))
        val destination = File(songFolder, "$id.wav")
        val previous = songItems
        try {
            val duration = AudioImporter.normalize(source, destination)
            val song = Song(id, track.title, track.artist, duration, 0xFF659E9A,
                local = true, sourceId = track.id, sourceUrl = track.sourceUrl,
                licenseUrl = track.licenseUrl, attribution = track.attribution,
                verifiedAt = System.currentTimeMillis())
            // filterNot drops a stale entry with the same id whose WAV was missing, so the list
            // holds one entry per id.
            songItems = songItems.filterNot { it.id == id } + song
            persist()
            return song
        } catch (failure: Exception) {
            songItems = previous
            // Deletes any partial WAV; source is not deleted here.
            destination.delete()
            throw failure
        }
    }

    /**
     * Flips the stored flag, not song.favorite, so a stale Song still toggles the current state.
     */
    fun favorite(song: Song) {
        val previous = songItems
        songItems = songItems.map { if (it.id == song.id) it.copy(favorite = !it.favorite) else it }
        try {
            persist()
        } catch (failure: Exception) {
            songItems = previous
            throw failure
        }
    }

    /**
     * Uses the display name without its last extension as title (song.mp3 gives song), falling
     * back to a default label. The file is copied to cache under a size cap, normalized into
     * songs/ under a new UUID, and added as a local song.
     */
    fun import(uri: Uri): Song {
        val name = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0).substringBeforeLast('.') else null }
            ?: "导入的伴奏"
        val id = UUID.randomUUID().toString()
        val source = File(context.cacheDir, "$id.source")
        val destination = File(songFolder, "$id.wav")
        try {
            context.contentResolver.openInputStream(uri)?.use { input ->
                source.outputStream().use { output ->
                    var total = 0L
                    val buffer = ByteArray(32 * 1024)
                    while (true) {
                        val count = input.read(buffer)
                        if (count < 0) break
                        total += count
                        // The limit is 104,857,600 bytes; the check runs after counting but before
                        // writing that chunk.
                        require(total <= 100L * 1_024 * 1_024) { "文件过大，请导入 100 MB 以内的音频" }
                        output.write(buffer, 0, count)
                    }
                }
            } ?: error("无法读取所选文件")
            val duration = AudioImporter.normalize(source, destination)
            val song = Song(id, name.take(80), "本地导入 · 仅保存在此设备", duration, 0xFF719BC1, true)
            val previous = songItems
            songItems = songItems + song
            // The inner rollback restores the list; the outer catch then deletes the new WAV, and
            // finally always removes the cached copy.
            try {
                persist()
            } catch (failure: Exception) {
                songItems = previous
                throw failure
            }
            return song
        } catch (failure: Exception) {
            destination.delete()
            throw failure
        } finally {
            source.delete()
        }
    }

    /**
     * Reads at most 512 KiB and accepts the text only if at least one timed line parses.
     */
    fun importLyrics(song: Song, uri: Uri): Song {
        val bytes = context.contentResolver.openInputStream(uri)?.use { stream ->
            stream.readBytesLimited(512 * 1024)
        } ?: error("无法读取歌词")
        // removePrefix strips a U+FEFF byte order mark left at the start of some UTF-8 files.
        val text = bytes.toString(Charsets.UTF_8).removePrefix("\uFEFF")
        require(Lyrics.parse(text).isNotEmpty()) { "请使用 UTF-8 编码、包含 [00:00.00] 时间标签的 LRC 歌词" }
        val updated = song.copy(lyrics = text)
        val previous = songItems
        songItems = songItems.map { if (it.id == song.id) updated else it }
        try {
            persist()
        } catch (failure: Exception) {
            songItems = previous
            throw failure
        }
        return updated
    }

    /**
     * Copies the mixed file into works/ under a new UUID; a blank title falls back to the song
     * title, cut to 80 characters.
     */
    fun saveMix(song: Song, file: File, title: String, scoreSummary: String = ""): Recording {
        // The editing note is appended only when the song carries attribution, so local imports
        // give an empty string.
        val attributionLine = if (song.attribution.isBlank()) "" else "\n修改说明：使用拾音 K歌加入人声、调整音量、回声与时序，合成录唱作品。\n发布时请在作品描述中附上以上署名、来源和许可链接。"
        val recording = Recording(UUID.randomUUID().toString(),
            title.trim().ifBlank { song.title }.take(80),
            song.id, WaveAudio.duration(file), System.currentTimeMillis(),
            song.attribution.takeIf { it.isNotBlank() }?.plus(attributionLine).orEmpty(),
            scoreSummary)
        val destination = workFile(recording)
        val previous = workItems
        try {
            // copyTo does not overwrite, so an existing destination throws before the list
            // changes.
            file.copyTo(destination)
            workItems = workItems + recording
            persist()
        } catch (failure: Exception) {
            workItems = previous
            destination.delete()
            throw failure
        }
        return recording
    }

    /**
     * Rebuilds the full catalog from both lists and commits it through AtomicFile. On error,
     * failWrite() drops the partial file and the exception goes to the caller, whose catch
     * restores its list.
     */
    private fun persist() {
        val songsJson = JSONArray()
        songItems.forEach {
            songsJson.put(JSONObject().put("id", it.id).put("title", it.title).put("artist", it.artist)
                .put("duration", it.durationMs).put("color", it.color).put("local", it.local)
                .put("favorite", it.favorite).put("lyrics", it.lyrics)
                .put("sourceId", it.sourceId).put("sourceUrl", it.sourceUrl)
                .put("licenseUrl", it.licenseUrl).put("attribution", it.attribution)
                .put("verifiedAt", it.verifiedAt).put("pitchReference", it.pitchReference))
        }
        val worksJson = JSONArray()
        workItems.forEach {
            worksJson.put(JSONObject().put("id", it.id).put("title", it.title).put("songId", it.songId)
                .put("duration", it.durationMs).put("createdAt", it.createdAt)
                .put("attribution", it.attribution).put("scoreSummary", it.scoreSummary))
        }
        // Schema 3 sits in the 1..3 range restoreBackup accepts.
        val json = JSONObject().put("schema", 3).put("songs", songsJson).put("works", worksJson).toString()
        val output = metadata.startWrite()
        try {
            output.write(json.toByteArray(Charsets.UTF_8))
            metadata.finishWrite(output)
        } catch (failure: Exception) {
            metadata.failWrite(output)
            throw failure
        }
    }
}
