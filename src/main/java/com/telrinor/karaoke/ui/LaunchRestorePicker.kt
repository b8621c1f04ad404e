/*
 * Opens the document picker for a restore file, offering zip or generic binary MIME types.
 */
package com.telrinor.karaoke.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

internal class LaunchRestorePicker(private val restorePicker: ManagedActivityResultLauncher<Array<String>, Uri?>) : () -> Unit {
    override fun invoke() { restorePicker.launch(arrayOf("application/zip", "application/octet-stream")) }
}
