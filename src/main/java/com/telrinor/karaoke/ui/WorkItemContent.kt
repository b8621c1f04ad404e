/*
 * Renders one recording as a card with its title, metadata, optional score summary and attribution
 * button, play and export buttons, a seek control while it plays, and rename, share and delete
 * buttons. Constructor callbacks are never called here; each is wrapped with the recording in an
 * action object. All actions except the play action are remembered, keyed on the callback and the
 * recording, so they are rebuilt only when one of those changes. The model supplies which
 * recording is playing and is passed on to the play button and seek control.
 */
package com.telrinor.karaoke.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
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
import com.telrinor.karaoke.core.formatTime
import com.telrinor.karaoke.data.Recording

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal class WorkItemContent(
    private val work: Recording,
    private val attribution: (String) -> Unit,
    private val model: StudioModel,
    private val export: (Recording) -> Unit,
    private val manage: (Recording, String) -> Unit,
) {
    @Composable
    operator fun invoke() {
        Column(Modifier.fillMaxWidth().padding(18.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(work.title, fontSize = 18.sp, fontWeight = FontWeight.Bold, maxLines = 2)
            // The formatted creation date is cached until the timestamp changes
            val date = remember(work.createdAt) { SimpleDateFormat("MM月dd日 HH:mm", Locale.CHINA).format(Date(work.createdAt)) }
            // The duration goes through formatTime, while the WAV label is fixed text and is not
            // read from the recording.
            Text("$date · ${formatTime(work.durationMs)} · WAV", Modifier.padding(top = 8.dp), color = Muted, fontSize = 11.sp)
            // A blank or whitespace-only summary hides this line completely.
            if (work.scoreSummary.isNotBlank()) Text(work.scoreSummary, Modifier.padding(top = 10.dp), color = Muted, fontSize = 11.sp, lineHeight = 18.sp)
            if (work.attribution.isNotBlank()) {
                val onAttribution = remember(attribution, work) { AttributionAction(attribution, work) }
                TextButton(onAttribution) { Text("作品与合成歌手声明") }
            }
            Row(Modifier.padding(top = 12.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // Unlike the other actions, this one is created again on every recomposition.
                Button(PlayAction(model, work)) {
                    PlayButtonContent(model, work)
                }
                // The weighted spacer takes the row's leftover width, which pushes export away
                // from the play button.
                Spacer(Modifier.weight(1f))
                val onExport = remember(export, work) { ExportAction(export, work) }
                TextButton(onExport) { Text("导出") }
            }
            // The seek control appears only while the model's playing id matches this recording's
            // id.
            if (model.playing == work.id) PlaybackSeek(model)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // All three actions share the single manage callback and differ only in the action
                // class that wraps it.
                val onRename = remember(manage, work) { ManageRenameAction(manage, work) }
                TextButton(onRename) { Text("重命名") }
                val onShare = remember(manage, work) { ManageShareAction(manage, work) }
                TextButton(onShare) { Text("局部") }
                val onDelete = remember(manage, work) { ManageDeleteAction(manage, work) }
                TextButton(onDelete) { Text("删除") }
            }
        }
    }
}
