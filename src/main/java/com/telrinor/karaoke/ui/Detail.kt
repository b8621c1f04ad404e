/*
 * Shows one song: title, artist and duration, an optional attribution, and a note when a pitch
 * reference exists. Below come buttons to start singing or preview the backing track, import and
 * export actions supplied by the caller, and the parsed lyric lines with their times. Preview
 * state comes from comparing model.playing with the song id, so the label and the seek bar follow
 * whatever the model is playing.
 */
package com.telrinor.karaoke.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telrinor.karaoke.StudioModel
import com.telrinor.karaoke.core.Lyrics
import com.telrinor.karaoke.core.formatTime
import com.telrinor.karaoke.data.Song

/** 歌曲详情：试听伴奏、歌词和导入导出。 */
@Composable
internal fun Detail(
    model: StudioModel,
    song: Song,
    back: () -> Unit,
    pitchAction: () -> Unit,
    sourceAction: () -> Unit,
    confirmAction: () -> Unit,
    lyricAction: () -> Unit,
) {
    // Parsing reruns only when the lyrics text changes, not on every recomposition.
    val lines = remember(song.lyrics) { Lyrics.parse(song.lyrics) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp, vertical = 12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(back) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "返回") }
            Text("歌曲详情", color = Muted, fontSize = 13.sp)
        }
        Text(song.title, color = Ink, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        Text("${song.artist} · ${formatTime(song.durationMs)}", color = Muted, fontSize = 12.sp)
        if (song.attribution.isNotBlank()) Text(song.attribution, Modifier.padding(top = 8.dp), color = Muted, fontSize = 11.sp, lineHeight = 17.sp)
        if (song.pitchReference.isNotBlank()) Text("已有标准音高，录唱后会评分", Modifier.padding(top = 8.dp), color = Coral, fontSize = 12.sp)
        Row(Modifier.padding(top = 16.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // prepare takes no song argument; the song shown here is not passed to it.
            Button(model::prepare, colors = ButtonDefaults.buttonColors(containerColor = Ink)) { Text("开始演唱") }
            // The label switches to the stop wording while model.playing holds this song's id.
            OutlinedButton({ model.preview(song) }) { Text(if (model.playing == song.id) "停止试听" else "试听伴奏") }
        }
        // The seek bar appears only while this song is the one playing, so this page never shows
        // controls for another track's playback.
        if (model.playing == song.id) PlaybackSeek(model)
        Row(Modifier.padding(top = 8.dp)) {
            TextButton(lyricAction) { Text("导入歌词") }
            TextButton(pitchAction) { Text("导入标准音高") }
        }
        Row {
            TextButton(sourceAction) { Text("导出源音频") }
            // Removal is offered only for songs whose local flag is set.
            if (song.local) TextButton(confirmAction) { Text("移除歌曲") }
        }
        Text("歌词", Modifier.padding(top = 12.dp, bottom = 6.dp), color = Ink, fontWeight = FontWeight.Bold)
        // When parsing yields no lines, a hint to import LRC lyrics takes the list's place.
        if (lines.isEmpty()) Text("暂无歌词，可以导入 LRC 歌词。", color = Muted, fontSize = 13.sp)
        lines.forEach { line ->
            Text("${formatTime(line.timeMs)}  ${line.text}", Modifier.padding(vertical = 3.dp), color = Ink, fontSize = 14.sp)
        }
    }
}
