/*
 * Opens the document picker for a pitch file, filtered to any text type or generic binary data.
 */
package com.telrinor.karaoke.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

internal class PitchPickerLauncher(private val pitchPicker: ManagedActivityResultLauncher<Array<String>, Uri?>) : () -> Unit {
    override fun invoke() { pitchPicker.launch(arrayOf("text/*", "application/octet-stream")) }
}
