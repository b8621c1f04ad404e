/*
 * Shows the recording screen for the selected song: elapsed and total time, the current and next
 * lyric line, a level bar, the detected pitch, and the controls for starting, pausing and
 * finishing. Everything is read from StudioModel on each recomposition, so the lyric line, level
 * and pitch follow the model's elapsed, level and pitchHz as they change. Starting goes through
 * the caller's startAction, while pause and finish call the model directly.
 */
package com.telrinor.karaoke.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telrinor.karaoke.StudioModel
import com.telrinor.karaoke.core.Lyrics
import com.telrinor.karaoke.core.PitchDetector
import com.telrinor.karaoke.core.formatTime

/** 录音棚：跟着伴奏录唱，显示时间、歌词、音量和音高。 */
@Composable
internal fun Studio(model: StudioModel, back: () -> Unit, startAction: () -> Unit) {
    // With no selected song, the screen draws nothing at all.
    val song = model.selected ?: return
    // Lyrics are parsed once per lyrics text and reused until the song's lyrics change, while the
    // active index is recomputed from model.elapsed on every recomposition.
    val lines = remember(song.lyrics) { Lyrics.parse(song.lyrics) }
    val active = Lyrics.activeIndex(lines, model.elapsed)
    Column(Modifier.fillMaxSize().padding(horizontal = 24.dp, vertical = 12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Back is disabled while recording, so this button cannot leave the screen mid-take.
            IconButton(back, enabled = !model.recording) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "返回") }
            Text(song.title, color = Ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
        Text("${formatTime(model.elapsed)} / ${formatTime(song.durationMs)}", Modifier.padding(top = 24.dp), color = Ink, fontSize = 32.sp, fontWeight = FontWeight.Bold)
        Text(lines.getOrNull(active)?.text ?: "戴上耳机，准备开唱", Modifier.padding(top = 24.dp), color = Ink, fontSize = 20.sp, textAlign = TextAlign.Center)
        lines.getOrNull(active + 1)?.let { Text(it.text, Modifier.padding(top = 8.dp), color = Muted, fontSize = 14.sp) }
        Text("音量", Modifier.padding(top = 32.dp), color = Muted, fontSize = 12.sp)
        // The level is clamped to 0..1 before drawing, so a reading of 1.3 fills the bar and a
        // negative one leaves it empty.
        LinearProgressIndicator({ model.level.coerceIn(0f, 1f) }, Modifier.fillMaxWidth().padding(top = 6.dp), color = Coral)
        // Pitch appears only when it is above zero, rounded to whole hertz with its note name, so
        // 440.4 shows as 440 Hz. Zero or less shows a dash.
        Text(
            if (model.pitchHz > 0f) "音高 ${"%.0f".format(model.pitchHz)} Hz · ${PitchDetector.note(model.pitchHz)}" else "音高 —",
            Modifier.padding(top = 12.dp), color = Ink, fontSize = 15.sp,
        )
        Row(Modifier.padding(top = 32.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Before recording, only the start button shows. Once recording, it is replaced by a
            // pause or resume button, labelled from model.paused, and a finish button.
            if (!model.recording) {
                Button(startAction, colors = ButtonDefaults.buttonColors(containerColor = Coral)) { Text("开始录音") }
            } else {
                OutlinedButton(model::togglePause) { Text(if (model.paused) "继续" else "暂停") }
                Button(model::finish, colors = ButtonDefaults.buttonColors(containerColor = Ink)) { Text("完成") }
            }
        }
    }
}
