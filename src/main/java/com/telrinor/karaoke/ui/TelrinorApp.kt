/*
 * Hosts the app's root: it owns all dialog and picker state, the system document pickers and the
 * microphone permission request, and passes them down to the page content and the dialogs. Pickers
 * hand any chosen document to StudioModel. The two WAV export pickers first need their work or
 * song stored in exportTarget or sourceTarget, because the result callback reads it. Back presses
 * go through one handler that moves between pages or asks before leaving the editor, and busy,
 * notice and error state drive a banner area above the content.
 */
package com.telrinor.karaoke.ui

import android.Manifest
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telrinor.karaoke.Page
import com.telrinor.karaoke.StudioModel
import com.telrinor.karaoke.data.Recording
import com.telrinor.karaoke.data.Song

/** 根界面：持有对话框状态和系统选择器，把它们交给 TelrinorAppContent。 */
@Composable
fun TelrinorApp(model: StudioModel) {
    // These states are remembered here so that the content and Dialogs read and write the same
    // values. Setting one from a page makes the matching dialog appear on the next recomposition.
    val importConsent = remember { mutableStateOf(false) }
    val info = remember { mutableStateOf(false) }
    val attribution = remember { mutableStateOf<String?>(null) }
    val renameTarget = remember { mutableStateOf<Recording?>(null) }
    val renameText = remember { mutableStateOf("") }
    val confirmation = remember { mutableStateOf<Pair<String, () -> Unit>?>(null) }
    val exportTarget = remember { mutableStateOf<Recording?>(null) }
    val sourceTarget = remember { mutableStateOf<Song?>(null) }
    val replaceDraft = remember { mutableStateOf(false) }
    val leaveEditor = remember { mutableStateOf(false) }

    // The target is read when the document comes back, not when the picker is launched, so
    // exportTarget must be set before launch. A cancelled picker returns null and nothing is
    // exported.
    val exportPicker = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("audio/wav")) { uri ->
        val work = exportTarget.value
        if (uri != null && work != null) model.export(work, uri)
    }
    // The backup, restore, pitch, lyric and audio pickers all ignore a null result, which is what
    // a cancelled picker returns.
    val backupPicker = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri ->
        uri?.let(model::backup)
    }
    val restorePicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let(model::restore)
    }
    val pitchPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let(model::importPitchReference)
    }
    val sourcePicker = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("audio/wav")) { uri ->
        val song = sourceTarget.value
        if (uri != null && song != null) model.exportSource(song, uri)
    }
    val lyricPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let(model::importLyrics)
    }
    val audioPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let(model::importSong)
    }
    // Recording starts only from this result: a grant calls model.start, and a refusal sets the
    // error banner instead.
    val microphone = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) model.start() else model.error = "需要麦克风权限才能录音"
    }
    // Every start request asks for RECORD_AUDIO first, so callers that start recording go through
    // this lambda rather than model.start.
    val startRecording = { microphone.launch(Manifest.permission.RECORD_AUDIO) }

    // Detail, free library and community return to home, and the studio returns to detail. The
    // editor only raises the leave dialog, so the draft question is asked before anything moves.
    // Other pages do nothing.
    val back = {
        when (model.page) {
            Page.DETAIL, Page.FREE_LIBRARY, Page.COMMUNITY -> model.navigate(Page.HOME)
            Page.STUDIO -> model.navigate(Page.DETAIL)
            Page.EDITOR -> leaveEditor.value = true
            else -> Unit
        }
    }
    // The handler is off on the three top-level pages, so a back press there falls through to the
    // system's default action instead of calling back.
    BackHandler(enabled = model.page !in listOf(Page.HOME, Page.WORKS, Page.PROFILE), onBack = back)

    MaterialTheme(colorScheme = lightColorScheme(primary = Ink, secondary = Coral, background = Paper, surface = Paper)) {
        Surface(Modifier.fillMaxSize(), color = Paper) {
            Column(Modifier.fillMaxSize()) {
                StatusBar(model)
                // The status bar's inset is taken by the banners above while they show.
                val banners = model.busy || model.notice != null || model.error != null
                Column(Modifier.weight(1f).then(if (banners) Modifier.consumeWindowInsets(WindowInsets.statusBars) else Modifier)) {
                    TelrinorAppContent(
                        model, back, importConsent, info, attribution, renameTarget, renameText, confirmation,
                        LocalContext.current, exportPicker, exportTarget, backupPicker, restorePicker, pitchPicker,
                        sourcePicker, sourceTarget, lyricPicker, startRecording, replaceDraft,
                    )
                }
            }
        }
        // Dialogs sit after the Surface inside the theme. The audio picker is launched only from
        // the import consent dialog, limited to MP3 and WAV types.
        Dialogs(model, importConsent, info, attribution, renameTarget, renameText, confirmation, replaceDraft, leaveEditor, startRecording) {
            audioPicker.launch(arrayOf("audio/mpeg", "audio/wav", "audio/x-wav"))
        }
    }
}

private val Paper = Color(0xFFFFF8F4)

/** Running task, notice and error, each shown until it ends or is closed. */
@Composable
private fun StatusBar(model: StudioModel) {
    // Nothing is drawn, not even the status-bar padding, when there is no task, notice or error.
    if (!model.busy && model.notice == null && model.error == null) return
    // This column pads itself for the status bar, which is why the content below drops that inset
    // while banners show.
    Column(Modifier.fillMaxWidth().windowInsetsPadding(WindowInsets.statusBars)) {
        if (model.busy) Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
            Text(model.taskLabel, Modifier.weight(1f).padding(start = 10.dp), fontSize = 13.sp)
            // The cancel button appears only while the model reports the download as cancellable.
            if (model.downloadCancellable) TextButton(CancelDownloadAction(model)) { Text("取消下载") }
        }
        // Notice and error each get their own banner, and both may show at once. Closing one
        // clears only its own field.
        model.notice?.let { Banner(it, Color(0xFFE7F1EC), Ink) { model.notice = null } }
        model.error?.let { Banner(it, Color(0xFFFBE3E1), Color(0xFFB3261E)) { model.error = null } }
    }
}

/**
 * Draws one full-width coloured strip holding a message and a 关闭 button that runs close.
 */
@Composable
private fun Banner(text: String, background: Color, color: Color, close: () -> Unit) {
    Row(Modifier.fillMaxWidth().background(background).padding(start = 16.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(text, Modifier.weight(1f), color = color, fontSize = 13.sp)
        TextButton(close) { Text("关闭") }
    }
}

@Composable
private fun Dialogs(
    model: StudioModel,
    importConsent: MutableState<Boolean>,
    info: MutableState<Boolean>,
    attribution: MutableState<String?>,
    renameTarget: MutableState<Recording?>,
    renameText: MutableState<String>,
    confirmation: MutableState<Pair<String, () -> Unit>?>,
    replaceDraft: MutableState<Boolean>,
    leaveEditor: MutableState<Boolean>,
    startRecording: () -> Unit,
    pickAudio: () -> Unit,
) {
    // Confirming closes the consent dialog before opening the audio picker, so the dialog is
    // already gone when the picker returns.
    if (importConsent.value) AlertDialog(
        onDismissRequest = { importConsent.value = false },
        title = { Text("导入自己的音频") },
        text = { Text("请只导入你有权使用的 MP3 或 WAV。音频会转为 WAV，只保存在此设备。") },
        confirmButton = { TextButton({ importConsent.value = false; pickAudio() }) { Text("选择音频") } },
        dismissButton = { ImportConsentButton(importConsent)() },
    )
    if (info.value) AlertDialog(
        onDismissRequest = InfoDismiss(info),
        title = { Text("关于拾音") },
        text = { Text("拾音是在本机练唱的 K 歌工具：内置原创练唱曲，录音、混音、修音和评分都在此设备完成。免费曲库的伴奏来自 CC BY 许可的在线素材，作品会保留作者与许可说明。") },
        confirmButton = { InfoConfirmButton(info)() },
    )
    if (leaveEditor.value) AlertDialog(
        onDismissRequest = LeaveEditorDismiss(leaveEditor),
        title = { Text("离开编辑？") },
        text = { Text("这段录音会保留为草稿，可以稍后继续编辑。") },
        confirmButton = { LeaveEditorConfirmButton(model, leaveEditor)() },
        dismissButton = { LeaveEditorCancelButton(leaveEditor)() },
    )
    if (replaceDraft.value) AlertDialog(
        onDismissRequest = ReplaceDraftDismiss(replaceDraft),
        title = { Text("替换草稿？") },
        text = { Text("开始新的录音会覆盖尚未保存的录音草稿。") },
        confirmButton = { ReplaceDraftConfirmButton(startRecording, replaceDraft)() },
        dismissButton = { ReplaceDraftCancelButton(replaceDraft)() },
    )
    // The confirmation is cleared before its action runs, so an action that sets a new
    // confirmation is not wiped out by the close.
    confirmation.value?.let { (message, action) ->
        AlertDialog(
            onDismissRequest = { confirmation.value = null },
            text = { Text(message) },
            confirmButton = { TextButton({ confirmation.value = null; action() }) { Text("确定") } },
            dismissButton = { TextButton({ confirmation.value = null }) { Text("取消") } },
        )
    }
    // Saving clears the target and renames the work with whatever renameText holds at that moment.
    // Cancelling or dismissing leaves the work unchanged.
    renameTarget.value?.let { work ->
        AlertDialog(
            onDismissRequest = { renameTarget.value = null },
            title = { Text("重命名作品") },
            text = { OutlinedTextField(renameText.value, { renameText.value = it }, singleLine = true) },
            confirmButton = { TextButton({ renameTarget.value = null; model.renameWork(work, renameText.value) }) { Text("保存") } },
            dismissButton = { TextButton({ renameTarget.value = null }) { Text("取消") } },
        )
    }
    // Closing the attribution dialog just clears the text, which hides the dialog.
    attribution.value?.let { text -> AttributionDialog(text) { attribution.value = null } }
}
