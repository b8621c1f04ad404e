/*
 * Central view model for the karaoke studio: it holds Compose-observable state for every screen
 * and routes each user action to the Library, the free catalog, the RecordingEngine or a
 * MediaPlayer. Long actions go through task(), which launches on a main-thread scope, moves file
 * and network work to Dispatchers.IO, and holds one busy flag so only one such action runs at a
 * time, turning failures into error text. Recording writes into a persistent draft file; finish()
 * turns the take into editor state and scores it, and save() renders effects plus backing into the
 * mix file before storing it as a work. Playback and recording share the ticker job and a single
 * audio-focus request, so stopPlayback() runs before almost every state change.
 */
package com.telrinor.karaoke

import android.app.Application
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.StatFs
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import com.telrinor.karaoke.audio.RecordingEngine
import com.telrinor.karaoke.core.MixSettings
import com.telrinor.karaoke.core.PitchScore
import com.telrinor.karaoke.core.ScoreResult
import com.telrinor.karaoke.core.VocalEffects
import com.telrinor.karaoke.core.WaveAudio
import com.telrinor.karaoke.data.FreeCatalog
import com.telrinor.karaoke.data.FreeTrack
import com.telrinor.karaoke.data.Library
import com.telrinor.karaoke.data.Recording
import com.telrinor.karaoke.data.Song
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class StudioModel(application: Application) : AndroidViewModel(application) {
    val library = Library(application)
    internal val freeCatalog = FreeCatalog()
    /**
     * Shared with the IO download so cancelDownload() on the main thread can stop it; reset at the
     * start of each download and read afterwards to tell a user cancel apart from other
     * cancellations.
     */
    internal val downloadCancelled = AtomicBoolean(false)
    /**
     * Query, genre and offset of the search being paged; searchFree(more = true) reuses these
     * instead of the editable freeQuery and freeGenre, so editing the fields does not change the
     * next page's request.
     */
    private var activeFreeQuery = ""
    private var activeFreeGenre = ""
    internal var freeOffset = 0
    var freeQuery by mutableStateOf("")
    var freeGenre by mutableStateOf("")
    var freeTracks by mutableStateOf<List<FreeTrack>>(emptyList())
        private set
    var freeLoading by mutableStateOf(false)
        private set
    var freeSearched by mutableStateOf(false)
        private set
    var freeLocalOnly by mutableStateOf(false)
        private set
    var freeHasMore by mutableStateOf(false)
        private set
    var freeError by mutableStateOf<String?>(null)
        private set
    var downloadCancellable by mutableStateOf(false)
        private set
    /**
     * Main.immediate keeps every state write on the main thread, and SupervisorJob stops one
     * failed launch from cancelling the others; the scope is cancelled in onCleared.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Called when the engine reports an audio interruption; it ends an active recording only when
     * no task is running, because finish() refuses to run while busy.
     */
    internal val engine = RecordingEngine(application) {
        if (recording && !busy) {
            notice = "录音已因音频中断结束，可以试听并保存"
            finish()
        }
    }
    private val manager = application.getSystemService(AudioManager::class.java)!!
    private val playbackAttributes = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_MEDIA)
        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
        .build()
    /**
     * Any negative focus change, whether loss, transient loss or duck, stops playback; the call is
     * posted to the scope so stopPlayback runs on the main dispatcher.
     */
    private val playbackFocus = AudioFocusRequest.Builder(
        AudioManager.AUDIOFOCUS_GAIN
    ).setAudioAttributes(playbackAttributes)
        .setOnAudioFocusChangeListener { change ->
            if (change < 0) scope.launch { stopPlayback() }
        }.build()
    /**
     * One cache file reused by previewMix and save; each render overwrites it.
     */
    internal val mixFile = File(application.cacheDir, "preview-mix.wav")
    /**
     * Kept in filesDir so an unfinished take survives the process; its song id and title live in
     * preferences under draftSong and draftTitle.
     */
    internal val draftFile = File(application.filesDir, "draft-vocal.wav")
    private val preferences = application.getSharedPreferences("studio", Context.MODE_PRIVATE)
    private var player: MediaPlayer? = null
    /**
     * One job slot shared by the recording poller from start() and the playback position poller
     * from play().
     */
    private var ticker: Job? = null

    var page by mutableStateOf(Page.HOME)
        private set
    var songs by mutableStateOf<List<Song>>(emptyList())
        private set
    var works by mutableStateOf<List<Recording>>(emptyList())
        private set
    var selected by mutableStateOf<Song?>(null)
        private set
    var query by mutableStateOf("")
    var category by mutableStateOf("全部")
    /**
     * True while a task() coroutine runs; most entry points return early when it is set.
     */
    var busy by mutableStateOf(false)
        internal set
    var taskLabel by mutableStateOf("")
        internal set
    var initialized by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
    var notice by mutableStateOf<String?>(null)

    var recording by mutableStateOf(false)
        private set
    var paused by mutableStateOf(false)
        private set
    var elapsed by mutableStateOf(0L)
        private set
    var level by mutableStateOf(0f)
        private set
    var pitchHz by mutableStateOf(0f)
        private set
    var playing by mutableStateOf<String?>(null)
        private set
    var playbackPosition by mutableStateOf(0L)
        private set
    var playbackDuration by mutableStateOf(0L)
        private set
    var storageBytes by mutableStateOf(0L)
        private set
    var settings by mutableStateOf(MixSettings())
        private set
    var workTitle by mutableStateOf("")
    var hasDraft by mutableStateOf(false)
        private set
    /**
     * Take that editor actions work on: the draft file after start() or resumeDraft(), or the file
     * returned by engine.stop(); null after discardDraft().
     */
    private var vocalFile: File? = null
    var score by mutableStateOf<ScoreResult?>(null)
        private set
    var scoreMessage by mutableStateOf("")
        private set

    /**
     * Runs once from init: prepares the library off the main thread, loads the lists, restores
     * saved mix settings, and offers a draft only if its song still exists.
     */
    fun initialize() = task("正在准备原创练唱曲库") {
        withContext(Dispatchers.IO) { LibraryLoad(this@StudioModel)() }
        refresh()
        settings = savedMix()
        // A usable draft holds the WAV header plus at least one second of 16-bit mono audio
        hasDraft = draftFile.length() >= WaveAudio.HEADER_SIZE + 2 * WaveAudio.SAMPLE_RATE &&
            songs.any { it.id == preferences.getString("draftSong", null) }
        initialized = true
    }

    /**
     * Re-checks the conditions from initialize() because the song or file may have changed since
     * then; the file is repaired before its duration is read, and the title falls back to the song
     * title when none was stored.
     */
    fun resumeDraft() = task("正在恢复本地草稿") {
        val draftSong = songs.firstOrNull {
            it.id == preferences.getString("draftSong", null)
        } ?: throw IllegalStateException("找不到草稿对应的伴奏")
        if (draftFile.length() < WaveAudio.HEADER_SIZE + 2 * WaveAudio.SAMPLE_RATE) {
            throw IllegalArgumentException("草稿录音不完整")
        }
        withContext(Dispatchers.IO) { rewriteDraftHeader() }
        stopPlayback()
        selected = draftSong
        vocalFile = draftFile
        elapsed = WaveAudio.duration(draftFile)
        workTitle = preferences.getString("draftTitle", draftSong.title).orEmpty()
        settings = savedMix()
        page = Page.EDITOR
        calculateScore()
    }

    /**
     * Must follow every library change; selected is re-bound by id to the fresh Song object, or
     * becomes null when that song no longer exists.
     */
    private fun refresh() {
        songs = library.songs()
        works = library.works()
        selected = selected?.let { current -> songs.firstOrNull { it.id == current.id } }
        storageBytes = library.storageBytes()
    }

    /**
     * Each field is read with its default and clamped, so a stored value outside its range never
     * reaches the renderer; for example, a stored mixAdvance of 900 becomes 500 and one of -800
     * becomes -500.
     */
    private fun savedMix(): MixSettings {
        return MixSettings(
            vocal = preferences.getFloat("mixVocal", 1.0f).coerceIn(0f, 2f),
            backing = preferences.getFloat("mixBacking", 0.65f).coerceIn(0f, 1.5f),
            echo = preferences.getFloat("mixEcho", 0.08f).coerceIn(0f, 0.5f),
            advanceMs = preferences.getInt("mixAdvance", 0).coerceIn(-500, 500),
            tune = preferences.getFloat("mixTune", 0f).coerceIn(0f, 1f),
            reverb = preferences.getFloat("mixReverb", 0f).coerceIn(0f, 0.7f),
            room = preferences.getFloat("mixRoom", 0.4f).coerceIn(0f, 1f)
        )
    }

    fun renameWork(work: Recording, title: String) = task("正在重命名") {
        withContext(Dispatchers.IO) { library.renameWork(work, title) }
        refresh()
    }

    fun deleteWork(work: Recording) = task("正在删除作品") {
        stopPlayback()
        withContext(Dispatchers.IO) { library.deleteWork(work) }
        refresh()
        notice = "已删除本机作品，不影响你已经导出或上传的副本"
    }

    /**
     * A song tied to the pending draft cannot be removed, since resumeDraft() needs it to find the
     * backing track.
     */
    fun deleteSong(song: Song) = task("正在移除音频") {
        if (hasDraft && preferences.getString("draftSong", null) == song.id) {
            throw IllegalArgumentException("该曲目关联未完成草稿，请先保存或放弃草稿")
        }
        stopPlayback()
        withContext(Dispatchers.IO) { library.deleteSong(song) }
        refresh()
        page = Page.HOME
        notice = "音频已从本机曲库移除，已经保存的混音作品不受影响"
    }

    /**
     * Refused while recording because the engine is still writing the draft file.
     */
    fun discardDraft() = task("正在移除草稿") {
        if (recording) throw IllegalArgumentException("请先结束录音")
        stopPlayback()
        withContext(Dispatchers.IO) { draftFile.delete() }
        preferences.edit().remove("draftSong").remove("draftTitle").apply()
        hasDraft = false
        vocalFile = null
    }

    fun backup(uri: Uri) = task("正在备份曲库与作品") {
        withContext(Dispatchers.IO) { writeBackup(this@StudioModel, uri) }
        notice = "备份已导出（曲库、歌词、收藏和作品；不含临时草稿与社区账号）"
    }

    /**
     * Playback stops first so no player holds a file the merge may touch; the count returned by
     * the library is shown in the notice.
     */
    fun restore(uri: Uri) = task("正在验证并合并备份") {
        stopPlayback()
        val added = withContext(Dispatchers.IO) { restoreAdded(uri) }
        refresh()
        notice = "恢复完成，新增 $added 个文件。已有同 ID 内容不会被覆盖"
    }

    /**
     * The chooser is passed back through ready instead of being started here, so the caller
     * launches it; the ClipData plus FLAG_GRANT_READ_URI_PERMISSION give the receiving app read
     * access to the FileProvider URI, whose authority is the package name plus ".files".
     */
    fun shareWork(work: Recording, ready: (Intent) -> Unit) = task("正在准备分享文件") {
        val context = getApplication<Application>()
        val output = withContext(Dispatchers.IO) {
            shareWork(context, work)
        }
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.files",
            output
        )
        val sendIntent = Intent(Intent.ACTION_SEND).apply {
            type = "audio/wav"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, work.title)
            putExtra(Intent.EXTRA_TEXT, work.attribution.ifBlank { work.title })
            clipData = ClipData.newUri(context.contentResolver, work.title, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        ready(Intent.createChooser(sendIntent, "选择分享方式（不会自动发送）"))
    }

    fun clearCache() = task("正在清理临时文件") {
        stopPlayback()
        val context = getApplication<Application>()
        withContext(Dispatchers.IO) { clearCache(context, this@StudioModel) }
        notice = "已清理下载临时文件和分享缓存，歌曲、作品及草稿均保留"
    }

    /**
     * Ignored while busy or recording, so a running task or take cannot lose the screen it reports
     * to.
     */
    fun navigate(destination: Page) {
        if (!busy && !recording) {
            stopPlayback()
            page = destination
        }
    }

    fun showFreeCatalog() {
        if (!busy && !recording) navigate(Page.FREE_LIBRARY)
    }

    /**
     * A new search (more = false) clears results and fixes the query, trimmed and cut to 80 chars,
     * and the genre; a page request (more = true) uses the stored values and offset and is skipped
     * when no more pages exist.
     */
    fun searchFree(more: Boolean = false) {
        if (freeLoading || busy) return
        if (more && !freeHasMore) return
        val queryText = if (more) activeFreeQuery else freeQuery.trim().take(80)
        val genreText = if (more) activeFreeGenre else freeGenre
        if (!more) {
            freeTracks = emptyList()
            freeOffset = 0
            freeSearched = false
            freeHasMore = false
            activeFreeQuery = queryText
            activeFreeGenre = genreText
        }
        // A query with any Han character is not sent to the catalog; the screen switches to
        // local-only mode with no results. For example, a query in Chinese goes local, while
        // "piano" is searched remotely.
        if (queryText.any { Character.UnicodeScript.of(it.code) == Character.UnicodeScript.HAN }) {
            freeLocalOnly = true
            freeHasMore = false
            freeSearched = true
            freeError = null
            return
        }
        freeLocalOnly = false
        freeLoading = true
        freeError = null
        scope.launch {
            try {
                val result = withContext(Dispatchers.IO) {
                    searchFree(queryText, genreText)
                }
                // A new page is appended to the old list, and duplicates across pages are dropped
                // by id, keeping the first copy.
                freeTracks = if (more) {
                    freeTracks + result.tracks
                } else {
                    result.tracks
                }.distinctBy { it.id }
                freeOffset = result.nextOffset
                freeHasMore = result.hasMore
                freeSearched = true
            } catch (error: Exception) {
                // Cancellation is rethrown so a cancelled scope is not shown as a load error.
                if (error is CancellationException) throw error
                freeError = "加载失败：${error.message ?: "网络异常"}。可以重试，已有本地歌曲不受影响。"
            } finally {
                freeLoading = false
            }
        }
    }

    /**
     * Sets only the shared flag and does not cancel the coroutine; busy stays set until the
     * download code returns and the task unwinds.
     */
    fun cancelDownload() {
        downloadCancelled.set(true)
        taskLabel = "正在取消下载，请稍候"
    }

    /**
     * An already-downloaded track opens directly without a task; otherwise the track is
     * re-fetched, checked, downloaded to a temp file, verified and imported.
     */
    fun downloadFree(track: FreeTrack) {
        library.downloaded(track.id)?.let {
            open(it)
            return
        }
        task("正在核验曲目许可") {
            stopPlayback()
            downloadCancelled.set(false)
            downloadCancellable = true
            val temporary = File(getApplication<Application>().cacheDir, "free-${track.id}.download")
            try {
                val fresh = withContext(Dispatchers.IO) { refreshFreeTrack(this@StudioModel, track) }
                // The license and attribution the user confirmed must still match the source
                // record before anything is downloaded.
                if (fresh.licenseUrl != track.licenseUrl ||
                    fresh.attribution != track.attribution
                ) {
                    throw IllegalArgumentException("源站许可或署名信息发生变化，请稍后重新查询再确认")
                }
                // The filesDir volume must have more than 180 MiB (188,743,680 bytes) available;
                // exactly that amount is rejected.
                val freeSpace = StatFs(getApplication<Application>().filesDir.path).availableBytes
                if (freeSpace <= 180L * 1024 * 1024) {
                    throw IllegalArgumentException("请至少预留 180 MB 存储空间供下载和解码")
                }
                withContext(Dispatchers.IO) {
                    downloadFreeTrack(this@StudioModel, fresh, temporary)
                }
                // The download can return normally after noticing the flag, so a set flag is
                // turned into a CancellationException here.
                if (downloadCancelled.get()) throw CancellationException("已取消")
                // The file length must equal the byte count in the fresh record; a short or padded
                // download is rejected before import.
                if (temporary.length() != fresh.bytes) {
                    throw IllegalArgumentException("下载大小与源站记录不符，请重新查询")
                }
                downloadCancellable = false
                taskLabel = "正在转为可录唱音频"
                val song = withContext(Dispatchers.IO) {
                    library.importFree(fresh, temporary)
                }
                refresh()
                selected = song
                page = Page.DETAIL
                notice = "已加入本机曲库。这是纯音乐练唱素材，不含同步歌词；作品会保留作者和许可说明。"
            } catch (error: CancellationException) {
                if (!downloadCancelled.get()) throw error
            } finally {
                downloadCancellable = false
                withContext(Dispatchers.IO) {
                    temporary.delete()
                }
            }
        }
    }

    fun open(song: Song) {
        if (!busy && !recording) {
            stopPlayback()
            selected = song
            page = Page.DETAIL
        }
    }

    /**
     * Not a task: it only resets the timer and score and opens the studio page, and requires a
     * selected song.
     */
    fun prepare() {
        if (!busy && selected != null) {
            stopPlayback()
            elapsed = 0
            score = null
            scoreMessage = ""
            page = Page.STUDIO
        }
    }

    fun openTraining() = task("正在准备评分练习") {
        val generated = withContext(Dispatchers.IO) { TrainingSong(this@StudioModel)() }
        refresh()
        stopPlayback()
        selected = generated
        page = Page.DETAIL
    }

    /**
     * The song is captured before the task starts, so a change of selection during the import
     * cannot redirect it.
     */
    fun importPitchReference(uri: Uri) {
        val song = selected ?: return
        task("正在校验标准音高") {
            withContext(Dispatchers.IO) { PitchReferenceImport(this@StudioModel, song, uri)() }
            refresh()
            notice = "已导入标准音高。评分准确度依赖参考文件与伴奏的对应关系；请先校准时间并戴耳机录唱"
        }
    }

    /**
     * Runs inside the caller's task and sets its label; the previous score is cleared first, so a
     * missing reference or voice leaves no stale result.
     */
    private suspend fun calculateScore() {
        val song = selected ?: return
        val voice = vocalFile ?: return
        score = null
        scoreMessage = ""
        if (song.pitchReference.isBlank()) {
            scoreMessage = "未提供标准音高，不生成分数"
            return
        }
        taskLabel = "正在对照标准音高分析人声"
        val reference = PitchScore.parse(song.pitchReference, song.durationMs)
        // The score depends on advanceMs, which is why changeMix() clears it when the delay
        // changes; a null result means the reference covers too little time.
        score = withContext(Dispatchers.IO) { scoreVoice(this@StudioModel, voice, reference) }
        scoreMessage = if (score == null) {
            "有效参考时段不足 3 秒，暂不评分"
        } else "音准练习参考结果，不评音色或情感"
    }

    fun rescore() = task("正在重新评分") { calculateScore() }

    fun favorite(song: Song) = task("正在更新收藏") {
        withContext(Dispatchers.IO) { FavoriteSong(this@StudioModel, song)() }
        refresh()
    }

    fun importSong(uri: Uri) = task("正在导入音频，请稍候") {
        val song = withContext(Dispatchers.IO) { SongImport(this@StudioModel, uri)() }
        refresh()
        selected = song
        page = Page.DETAIL
        notice = "音频已保存到本机，可继续导入 LRC 歌词"
    }

    fun importLyrics(uri: Uri) {
        val song = selected ?: return
        task("正在读取歌词") {
            withContext(Dispatchers.IO) { library.importLyrics(song, uri) }
            refresh()
            notice = "同步歌词已导入"
        }
    }

    /**
     * The engine is started before the draft keys are written, so a failed start leaves the
     * preferences unchanged and recording false, with only the error shown.
     */
    fun start() {
        val song = selected ?: return
        if (busy || recording) return
        stopPlayback()
        try {
            vocalFile = draftFile
            engine.start(library.backing(song), draftFile)
            preferences.edit().putString("draftSong", song.id).apply()
            preferences.edit().putString("draftTitle", song.title).apply()
            hasDraft = true
            recording = true
            paused = false
            elapsed = 0
            // Polls the engine every 80 ms and ends the take at the song's length; for a 180000 ms
            // song, a poll that sees 180040 ms calls finish(), and keeps polling while a task
            // holds busy and finish() has to wait.
            ticker = scope.launch {
                while (isActive && recording) {
                    elapsed = engine.elapsedMs
                    level = engine.level
                    // Pitch is reported as 0 while paused so the meter does not show stale values.
                    pitchHz = if (paused) 0f else engine.pitchHz
                    if (elapsed >= song.durationMs) {
                        finish()
                        if (!recording) break
                    }
                    delay(80)
                }
            }
        } catch (problem: Exception) {
            error = problem.message ?: "无法启动录音"
        }
    }

    /**
     * Any failure from the engine also ends the take, so recording never stays on in an unknown
     * state.
     */
    fun togglePause() {
        if (!recording || busy) return
        runCatching {
            engine.togglePause()
            paused = engine.paused
        }.onFailure {
            error = it.message ?: "暂停失败"
            finish()
        }
    }

    /**
     * recording is cleared and the ticker cancelled before the task starts, so the poller and the
     * interruption callback cannot call finish() again.
     */
    fun finish() {
        if (!recording || busy) return
        ticker?.cancel()
        recording = false
        task("正在整理录音") {
            try {
                val wav = withContext(Dispatchers.IO) { engine.stop() }
                vocalFile = wav
                settings = savedMix()
                workTitle = selected?.title.orEmpty()
                elapsed = WaveAudio.duration(wav)
                calculateScore()
                page = Page.EDITOR
            } finally {
                paused = false
                level = 0f
                pitchHz = 0f
                hasDraft = draftFile.length() >= WaveAudio.HEADER_SIZE + 2 * WaveAudio.SAMPLE_RATE
            }
        }
    }

    /**
     * Each change is stored at once; a changed vocal delay drops the score because the old result
     * was measured with the previous delay.
     */
    fun changeMix(value: MixSettings) {
        if (busy) return
        stopPlayback()
        if (settings.advanceMs != value.advanceMs) {
            score = null
            scoreMessage = "人声延迟已调整，请重新分析音准"
        }
        settings = value
        preferences.edit()
            .putFloat("mixVocal", value.vocal)
            .putFloat("mixBacking", value.backing)
            .putFloat("mixEcho", value.echo)
            .putInt("mixAdvance", value.advanceMs)
            .putFloat("mixTune", value.tune)
            .putFloat("mixReverb", value.reverb)
            .putFloat("mixRoom", value.room)
            .apply()
    }

    /**
     * Runs on IO; with tune above 0 the voice is first tuned into a temp file, using an empty
     * reference when the song has none, and that temp file is deleted whatever happens; the result
     * always goes to mixFile.
     */
    internal fun renderEffects(voice: File, song: Song, snapshot: MixSettings) {
        val tuned = File(getApplication<Application>().cacheDir, "tuned-vocal.wav")
        try {
            val rendered = if (snapshot.tune > 0f) {
                val reference = song.pitchReference.takeIf { it.isNotBlank() }
                    ?.let { PitchScore.parse(it, song.durationMs) }.orEmpty()
                VocalEffects.tune(voice, tuned, snapshot.tune, reference, snapshot.advanceMs)
                tuned
            } else voice
            WaveAudio.render(rendered, library.backing(song), mixFile, snapshot)
        } finally {
            tuned.delete()
        }
    }

    /**
     * Toggles: a second press while the mix plays only stops it; settings are captured on the main
     * thread before the IO render starts.
     */
    fun previewMix() {
        if (playing == "mix") return stopPlayback()
        val song = selected ?: return
        val voice = vocalFile ?: return
        task("正在合成人声与伴奏") {
            val snapshot = settings
            withContext(Dispatchers.IO) { renderEffects(voice, song, snapshot) }
            play(mixFile, "mix")
        }
    }

    /**
     * Settings and title are captured before suspending, so edits made during the save are not
     * used; after storing, the draft keys are removed, so initialize() no longer offers the take
     * as a draft.
     */
    fun save() {
        val song = selected ?: return
        val voice = vocalFile ?: return
        task("正在保存你的作品") {
            stopPlayback()
            val snapshot = settings
            val title = workTitle
            calculateScore()
            withContext(Dispatchers.IO) { saveMix(voice, song, snapshot, title) }
            refresh()
            preferences.edit().remove("draftSong").remove("draftTitle").apply()
            hasDraft = false
            page = Page.WORKS
            notice = "作品已保存在此设备，没有上传到云端"
        }
    }

    /**
     * Keyed by song id, so pressing the same song again stops it and pressing another switches
     * tracks.
     */
    fun preview(song: Song) {
        if (busy || recording) return
        if (playing == song.id) stopPlayback() else play(library.backing(song), song.id)
    }

    fun playWork(work: Recording) {
        if (busy || recording) return
        if (playing == work.id) stopPlayback() else play(library.workFile(work), work.id)
    }

    /**
     * key names what is playing: a song id, a work id, "mix" or "vocal". The player is stored
     * before prepare(), so when a later step throws, stopPlayback() still releases it and gives up
     * the focus.
     */
    private fun play(file: File, key: String) {
        stopPlayback()
        try {
            if (manager.requestAudioFocus(playbackFocus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                throw IllegalArgumentException("音频正被其他应用占用")
            }
            val media = MediaPlayer()
            player = media
            media.apply {
                setAudioAttributes(playbackAttributes)
                setDataSource(file.absolutePath)
                setOnCompletionListener { stopPlayback() }
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                setOnErrorListener { _, _, _ ->
                    stopPlayback()
                    error = "播放失败，请检查音频文件"
                    true
                }
                prepare()
                start()
                playbackDuration = duration.toLong()
            }
            playing = key
            ticker = scope.launch {
                // Polls every 100 ms; runCatching falls back to 0 if the player was released
                // between checks.
                while (isActive && playing != null) {
                    playbackPosition = runCatching {
                        media.currentPosition.toLong()
                    }.getOrDefault(0L)
                    delay(100)
                }
            }
        } catch (problem: Exception) {
            stopPlayback()
            error = problem.message ?: "无法播放音频"
        }
    }

    /**
     * The ticker is kept while recording, because it is then the recording poller; safe to call
     * repeatedly, since a null player is skipped.
     */
    fun stopPlayback() {
        if (!recording) ticker?.cancel()
        player?.release()
        player = null
        playing = null
        playbackPosition = 0L
        playbackDuration = 0L
        manager.abandonAudioFocusRequest(playbackFocus)
    }

    /**
     * The target is clamped to the known duration; with a 200000 ms track, -50 becomes 0 and
     * 250000 becomes 200000.
     */
    fun seekPlayback(position: Long) {
        if (playing == null) return
        val target = position.coerceIn(0L, playbackDuration)
        player?.seekTo(target.toInt())
        playbackPosition = target
    }

    fun previewVocal() {
        if (playing == "vocal") stopPlayback() else vocalFile?.let { play(it, "vocal") }
    }

    /**
     * The notice text depends on whether the work carries an attribution.
     */
    fun export(work: Recording, uri: Uri) = task("正在导出 WAV 作品") {
        withContext(Dispatchers.IO) { WaveExport(this@StudioModel, uri, work)() }
        notice = if (work.attribution.isBlank()) {
            "WAV 文件已导出到你选择的位置"
        } else "WAV 已导出，并写入署名元数据。发布时仍需从作品卡片复制署名到发布描述中，部分平台可能移除音频元数据。"
    }

    fun exportSource(song: Song, uri: Uri) = task("正在导出源音频") {
        withContext(Dispatchers.IO) { SourceExport(this@StudioModel, uri, song)() }
        notice = "源音频已导出，可在自托管社区的“人声分离”中选择此 WAV。原素材的署名与许可仍需遵守"
    }

    /**
     * In the editor, the edited title is stored for the draft; a running take is ended, since
     * recording does not continue in the background.
     */
    fun onBackground() {
        if (hasDraft && page == Page.EDITOR) {
            preferences.edit().putString("draftTitle", workTitle).apply()
        }
        stopPlayback()
        if (recording) {
            notice = "离开前台后录音已结束，返回后可试听保存"
            finish()
        }
    }

    /**
     * A request made while busy is dropped silently rather than queued; cancellation is rethrown
     * so a cancelled scope is not shown as an error, and busy always clears in finally.
     */
    private fun task(label: String, action: suspend () -> Unit) {
        if (busy) return
        busy = true
        taskLabel = label
        scope.launch {
            try {
                action()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                this@StudioModel.error = error.message ?: "操作失败，请重试"
            } finally {
                busy = false
                taskLabel = ""
            }
        }
    }

    /**
     * The engine is released first, then the player and focus; cancelling the scope last ends
     * every ticker and task.
     */
    override fun onCleared() {
        engine.release()
        stopPlayback()
        scope.cancel()
    }

    /**
     * Starts library preparation as soon as the model is created.
     */
    init {
        initialize()
    }
}
