/*
 * Shows one screen chosen by model.page and hands each screen handler objects built from the
 * caller's dialog states and activity-result launchers. A Column fills the window inside the
 * system bars. A weighted Box holds the current page, and a bottom bar sits below it on top-level
 * pages. The caller owns every state passed in, and this function only wraps those states in
 * handlers, so screens change them through the handlers.
 */
package com.telrinor.karaoke.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.telrinor.karaoke.Page
import com.telrinor.karaoke.StudioModel
import com.telrinor.karaoke.data.Recording
import com.telrinor.karaoke.data.Song

/** 应用主体内容：按当前页面切换屏幕，并在主页面下方显示底部栏。 */
@Composable
internal fun TelrinorAppContent(
    model: StudioModel,
    back: () -> Unit,
    importConsent: MutableState<Boolean>,
    info: MutableState<Boolean>,
    attribution: MutableState<String?>,
    renameTarget: MutableState<Recording?>,
    renameText: MutableState<String>,
    confirmation: MutableState<Pair<String, () -> Unit>?>,
    context: Context,
    exportPicker: ManagedActivityResultLauncher<String, Uri?>,
    exportTarget: MutableState<Recording?>,
    backupPicker: ManagedActivityResultLauncher<String, Uri?>,
    restorePicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    pitchPicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    sourcePicker: ManagedActivityResultLauncher<String, Uri?>,
    sourceTarget: MutableState<Song?>,
    lyricPicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    startRecording: () -> Unit,
    replaceDraft: MutableState<Boolean>,
) {
    Column(
        Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.systemBars),
    ) {
        // weight(1f) gives the page whatever height the BottomBar leaves, which keeps the bar at
        // the bottom edge.
        Box(Modifier.weight(1f)) {
            when (model.page) {
                // remember keeps one handler per visit across recompositions, and leaving the page
                // drops it.
                Page.HOME -> Home(model, remember { GrantImportConsent(importConsent) }, remember { ShowInfo(info) })
                Page.WORKS -> Works(model,
                    remember { SetAttribution(attribution) },
                    WorkActionHandler(model, renameTarget, renameText, confirmation, this, context),
                    ExportWorkHandler(exportPicker, exportTarget))
                Page.PROFILE -> Profile(model,
                    remember { GrantImportConsentFromPicker(importConsent) },
                    remember { ShowInfoFromMenu(info) },
                    MenuActionHandler(backupPicker, model, restorePicker, confirmation))
                // When selected is null, let yields null and the DETAIL area stays empty.
                Page.DETAIL -> model.selected?.let { song -> Detail(model, song, back,
                    PitchPickerLauncher(pitchPicker),
                    SourcePickAction(song, sourcePicker, sourceTarget),
                    DeleteConfirmAction(song, model, confirmation),
                    LyricPickAction(lyricPicker))
                }
                Page.STUDIO -> Studio(model, back, RecordStartAction(model, startRecording, replaceDraft))
                Page.EDITOR -> Editor(model, back)
                Page.FREE_LIBRARY -> FreeLibraryScreen(model)
                // CommunityScreen receives only a way back home, not the model.
                Page.COMMUNITY -> CommunityScreen(NavigateHome(model))
                else -> Unit
            }
        }
        // For example, on STUDIO or DETAIL the bar is hidden, so those screens rely on the back
        // callback.
        if (model.page in listOf(Page.HOME, Page.WORKS, Page.PROFILE)) BottomBar(model)
    }
}
