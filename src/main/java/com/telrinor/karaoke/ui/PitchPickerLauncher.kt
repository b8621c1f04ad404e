package com.telrinor.karaoke.ui

internal class PitchPickerLauncher(private val pitchPicker: androidx.activity.compose.ManagedActivityResultLauncher<Array<String>, android.net.Uri?>) : () -> Unit {
    /**
     * Generic binary is accepted too, so files not typed as text stay selectable.
     */
    override fun invoke() { pitchPicker.launch(arrayOf("text/*", "application/octet-stream")) }
}
