/*
 * Opens a backup from a content URI and hands its stream to the library's restore, returning its
 * Int result.
 */
package com.telrinor.karaoke

import android.app.Application
import android.net.Uri

suspend fun StudioModel.restoreAdded(uri: Uri): Int {
    val input =
        getApplication<Application>().contentResolver.openInputStream(uri)
            ?: error("无法读取备份")
    // use closes the stream even when the restore throws.
    return input.use { library.restoreBackup(it) }
}
