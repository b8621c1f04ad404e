/*
 * Small composables shared by several screens: a canvas record illustration, a centred empty state
 * with one action button, a playback slider bound to StudioModel's position and duration, and a
 * function object that opens the profile page. None keeps state of its own; each reads the model
 * on every recomposition.
 */
package com.telrinor.karaoke.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telrinor.karaoke.Page
import com.telrinor.karaoke.StudioModel
import com.telrinor.karaoke.core.formatTime

/** 唱片插画。 */
@Composable
fun RecordArt(modifier: Modifier) {
    // A new RecordArtDrawer is made on each draw pass and applied to the canvas's DrawScope.
    Canvas(modifier) { RecordArtDrawer()(this) }
}

/** 空状态：标题、说明和一个按钮。 */
@Composable
fun EmptyState(title: String, body: String, button: String, action: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 36.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, color = Ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text(body, Modifier.padding(top = 8.dp), color = Muted, fontSize = 13.sp, textAlign = TextAlign.Center)
        Button(action, Modifier.padding(top = 16.dp), colors = ButtonDefaults.buttonColors(containerColor = Ink)) { Text(button) }
    }
}

/** 正在播放的音频的进度条，拖动即跳转。 */
@Composable
fun PlaybackSeek(model: StudioModel) {
    Column(Modifier.fillMaxWidth()) {
        // Every drag step calls seekPlayback with the value truncated to whole milliseconds. The
        // range end is floored at 1 so a zero duration still gives the slider a non-empty range.
        Slider(
            value = model.playbackPosition.toFloat(),
            onValueChange = { model.seekPlayback(it.toLong()) },
            modifier = Modifier.semantics { contentDescription = "播放进度" },
            valueRange = 0f..model.playbackDuration.coerceAtLeast(1L).toFloat(),
        )
        // Both values are milliseconds rendered by formatTime.
        Text("${formatTime(model.playbackPosition)} / ${formatTime(model.playbackDuration)}", color = Muted, fontSize = 11.sp)
    }
}

/** 打开“我的”页面。 */
class ProfileClickAction(private val model: StudioModel) : () -> Unit {
    /**
     * Implements () -> Unit so it can be passed wherever a click lambda is expected.
     */
    override fun invoke() { model.navigate(Page.PROFILE) }
}
