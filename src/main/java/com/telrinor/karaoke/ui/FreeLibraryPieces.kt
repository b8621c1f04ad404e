/*
 * Builds the free-library page: a licence banner, a search form whose query and genre live on
 * StudioModel, a header and cards for the built-in songbook, and cards for online tracks. It also
 * supplies the LazyColumn keys for both kinds of row. Searching goes through model.searchFree and
 * a songbook card opens through model.open. A track card opens a track the library already holds
 * through downloadFree, and otherwise hands the track to the caller's onRequestDownload.
 */
package com.telrinor.karaoke.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telrinor.karaoke.StudioModel
import com.telrinor.karaoke.core.formatTime
import com.telrinor.karaoke.data.FreeTrack
import com.telrinor.karaoke.data.Song

/** Genres offered beside the query; the value is added to the catalogue search. */
private val freeGenres = listOf("" to "不限", "piano" to "钢琴", "guitar" to "吉他", "ambient" to "氛围", "jazz" to "爵士")

/** 免费曲库顶部的提示。 */
@Composable
fun AppBannerTip(modifier: Modifier) {
    // The caller's modifier comes first, followed by full width, the rounded clip, the background
    // and the inner padding, so the tint fills the clipped shape around the padded text.
    Text(
        "在线曲目均为源站标注 CC BY 许可的纯音乐；下载前会重新核验许可，作品会保留作者、来源和许可说明。",
        modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(Color(0xFFFBE1D8)).padding(16.dp),
        color = Ink, fontSize = 12.sp, lineHeight = 18.sp,
    )
}

/** 搜索表单：关键词、风格和搜索按钮。 */
@Composable
fun FreeLibraryIntro(model: StudioModel) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Edits go straight to model.freeQuery, and nothing searches until the button is pressed.
        OutlinedTextField(model.freeQuery, { model.freeQuery = it }, Modifier.fillMaxWidth(), placeholder = { Text("关键词，例如 piano") }, singleLine = true)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // A chip is selected when its value equals model.freeGenre; the blank value stands for
            // no genre.
            freeGenres.forEach { (value, label) ->
                FilterChip(model.freeGenre == value, { model.freeGenre = value }, { Text(label) })
            }
        }
        // Disabled while freeLoading is true, so a second search cannot start while one is
        // running.
        Button({ model.searchFree() }, enabled = !model.freeLoading, colors = ButtonDefaults.buttonColors(containerColor = Ink)) { Text("搜索") }
    }
}

/** 内置原创练唱曲的标题。 */
@Composable
fun ChineseSongsHeader(songs: List<Song>, model: StudioModel, modifier: Modifier) {
    Column(modifier) {
        Text("内置原创练唱曲（${songs.size}）", fontWeight = FontWeight.Medium)
        // The empty message quotes the trimmed query, the same trim ChineseSongbook.search
        // applies.
        if (songs.isEmpty()) Text("没有与“${model.freeQuery.trim()}”匹配的内置歌曲", color = Muted, fontSize = 12.sp)
    }
}

/** 一首内置原创练唱曲，点击打开详情。 */
@Composable
fun ChineseSongItem(song: Song, model: StudioModel, modifier: Modifier) {
    // The whole card is clickable and is tinted with the song's colour at 18% alpha.
    Card(
        modifier.fillMaxWidth().clickable { model.open(song) },
        colors = CardDefaults.cardColors(containerColor = Color(song.color).copy(alpha = 0.18f)),
    ) {
        Column(Modifier.padding(14.dp)) {
            Text(song.title, color = Ink, fontWeight = FontWeight.Bold)
            Text("${song.artist} · ${formatTime(song.durationMs)}", color = Muted, fontSize = 11.sp)
        }
    }
}

/** 一首在线曲目：信息、署名、来源页和下载。 */
@Composable
fun FreeTrackItem(
    track: FreeTrack,
    model: StudioModel,
    onShowAttribution: (String) -> Unit,
    uriHandler: UriHandler,
    onRequestDownload: (FreeTrack) -> Unit,
    modifier: Modifier,
) {
    // A track counts as downloaded when the library has an entry for its id; this check runs on
    // each recomposition.
    val downloaded = model.library.downloaded(track.id) != null
    Card(modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Color.White)) {
        Column(Modifier.padding(14.dp)) {
            Text(track.title, color = Ink, fontWeight = FontWeight.Bold)
            Text("${track.artist} · ${formatTime(track.durationMs)} · ${track.licenseLabel}", color = Muted, fontSize = 11.sp)
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton({ onShowAttribution(track.attribution) }) { Text("署名") }
                // Opens the track's source page through the platform UriHandler.
                TextButton({ uriHandler.openUri(track.sourceUrl) }) { Text("来源页") }
                // A track already in the library opens, as downloadFree does.
                TextButton({ if (downloaded) model.downloadFree(track) else onRequestDownload(track) }) {
                    Text(if (downloaded) "打开" else "下载")
                }
            }
        }
    }
}

/** LazyColumn key of a songbook song; the prefix keeps it apart from freeTrackKey. */
fun chineseSongKey(id: String) = "songbook:$id"

/** LazyColumn key of an online track. */
fun freeTrackKey(track: FreeTrack) = "free:${track.id}"
