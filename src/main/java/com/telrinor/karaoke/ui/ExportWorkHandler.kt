package com.telrinor.karaoke.ui

import com.telrinor.karaoke.data.Recording

internal class ExportWorkHandler(
    private val exportPicker: androidx.activity.compose.ManagedActivityResultLauncher<String, android.net.Uri?>,
    private val exportTarget: androidx.compose.runtime.MutableState<Recording?>
) : (Recording) -> Unit {
    override fun invoke(work: Recording) {
                    exportTarget.value = work
                    // Characters not allowed in file names become underscores, e.g. "a/b:c" gives
                    // "a_b_c.wav".
                    exportPicker.launch(work.title.replace(Regex("[\\\\/:*?\"<>|]"), "_") + ".wav")
    }
}
