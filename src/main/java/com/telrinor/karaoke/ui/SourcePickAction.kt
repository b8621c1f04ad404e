package com.telrinor.karaoke.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.telrinor.karaoke.data.Song

internal class SourcePickAction(
    private val song: Song,
    private val launcher: ManagedActivityResultLauncher<String, Uri?>,
    private val sourceTarget: MutableState<Song?>
) : () -> Unit {
    override fun invoke() {
        // The launcher returns only a Uri, so the song is stored first for the result handler to
        // pair with it.
        sourceTarget.value = song
        // Characters not allowed in file names are replaced before suggesting the document name
        launcher.launch(song.title.replace(Regex("[\\\\/:*?\"<>|]"), "_") + "-source.wav")
    }
}
