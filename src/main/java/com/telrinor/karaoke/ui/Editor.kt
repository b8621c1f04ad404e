/*
 * Edits the recorded work through a title field bound to model.workTitle, the score summary and
 * message, and seven sliders over model.settings. It also offers toggles to preview the full mix
 * or the vocal alone, plus buttons to rescore and save. Each slider passes changeMix a copy of the
 * current settings with one field replaced, and the screen redraws from the model's new settings.
 */
package com.telrinor.karaoke.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telrinor.karaoke.StudioModel
import kotlin.math.roundToInt

/** 编辑页：混音、修音、混响、评分和保存。 */
@Composable
internal fun Editor(model: StudioModel, back: () -> Unit) {
    // Read once per composition. Every slider copies from this snapshot, so a change must reach
    // model.settings through changeMix for the next slider move to build on it.
    val mix = model.settings
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp, vertical = 12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(back) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "返回") }
            Text("编辑作品", color = Ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
        OutlinedTextField(model.workTitle, { model.workTitle = it }, Modifier.fillMaxWidth(), label = { Text("作品名称") }, singleLine = true)
        model.score?.let { Text(it.summary, Modifier.padding(top = 10.dp), color = Ink, fontSize = 13.sp, lineHeight = 19.sp) }
        if (model.scoreMessage.isNotBlank()) Text(model.scoreMessage, Modifier.padding(top = 4.dp), color = Muted, fontSize = 12.sp)
        // The ranges are the ones StudioModel.savedMix clamps stored values to.
        MixSlider("人声音量", mix.vocal, 0f..2f, "%.2f") { model.changeMix(mix.copy(vocal = it)) }
        MixSlider("伴奏音量", mix.backing, 0f..1.5f, "%.2f") { model.changeMix(mix.copy(backing = it)) }
        MixSlider("回声", mix.echo, 0f..0.5f, "%.2f") { model.changeMix(mix.copy(echo = it)) }
        // The offset is stored in whole milliseconds: a slider value of 123.6 is rounded to 124,
        // and -0.4 to 0.
        MixSlider("人声提前（毫秒）", mix.advanceMs.toFloat(), -500f..500f, "%.0f") { model.changeMix(mix.copy(advanceMs = it.roundToInt())) }
        MixSlider("修音强度", mix.tune, 0f..1f, "%.2f") { model.changeMix(mix.copy(tune = it)) }
        MixSlider("混响", mix.reverb, 0f..0.7f, "%.2f") { model.changeMix(mix.copy(reverb = it)) }
        MixSlider("房间大小", mix.room, 0f..1f, "%.2f") { model.changeMix(mix.copy(room = it)) }
        Row(Modifier.padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Here model.playing holds the markers "mix" and "vocal", the same field that Detail
            // compares with song ids; each button reads stop only while its own marker is active.
            OutlinedButton(model::previewMix) { Text(if (model.playing == "mix") "停止试听" else "试听混音") }
            OutlinedButton(model::previewVocal) { Text(if (model.playing == "vocal") "停止人声" else "试听人声") }
        }
        // One seek bar serves both previews.
        if (model.playing == "mix" || model.playing == "vocal") PlaybackSeek(model)
        Row(Modifier.padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            OutlinedButton(model::rescore) { Text("重新评分") }
            Button(model::save, colors = ButtonDefaults.buttonColors(containerColor = Ink)) { Text("保存作品") }
        }
    }
}

/**
 * A caption showing the current value, then a slider whose accessibility description is the label.
 * format is a String.format pattern applied with the default locale, so "%.2f" shows 0.5 as 0.50
 * and "%.0f" shows 123.6 as 124.
 */
@Composable
private fun MixSlider(label: String, value: Float, range: ClosedFloatingPointRange<Float>, format: String, change: (Float) -> Unit) {
    Text("$label  ${format.format(value)}", Modifier.padding(top = 12.dp), color = Muted, fontSize = 12.sp)
    Slider(value, change, Modifier.semantics { contentDescription = label }, valueRange = range)
}

