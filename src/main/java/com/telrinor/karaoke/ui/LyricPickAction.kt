package com.telrinor.karaoke.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

internal class LyricPickAction(
    private val lyricPicker: ManagedActivityResultLauncher<Array<String>, Uri?>
) : () -> Unit {
    override fun invoke() {
        // Every MIME type is accepted, so the file's format is not filtered here.
        lyricPicker.launch(arrayOf("*/*"))
    }
}
