package com.telrinor.karaoke.ui

internal class LaunchRestorePicker(private val restorePicker: androidx.activity.compose.ManagedActivityResultLauncher<Array<String>, android.net.Uri?>) : () -> Unit {
    /**
     * Generic binary is accepted too, so backups not typed as zip stay selectable.
     */
    override fun invoke() { restorePicker.launch(arrayOf("application/zip", "application/octet-stream")) }
}
