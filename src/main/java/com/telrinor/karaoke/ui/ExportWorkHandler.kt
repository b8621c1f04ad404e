/*
 * Starts an export of one recording by storing it as the pending export target and then opening
 * the file-creation picker.
 */
package com.telrinor.karaoke.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.telrinor.karaoke.data.Recording

internal class ExportWorkHandler(
    private val exportPicker: ManagedActivityResultLauncher<String, Uri?>,
    private val exportTarget: MutableState<Recording?>
) : (Recording) -> Unit {
    override fun invoke(work: Recording) {
                    exportTarget.value = work
                    // The target is stored before the picker opens. Backslash, slash, colon,
                    // asterisk, question mark, quote, angle brackets and pipe in the title each
                    // become an underscore before ".wav" is appended, so "A/B?" becomes
                    // "A_B_.wav".
                    exportPicker.launch(work.title.replace(Regex("[\\\\/:*?\"<>|]"), "_") + ".wav")
    }
}
