/*
 * Exports the whole library as a backup into a stream opened on the chosen content URI.
 */
package com.telrinor.karaoke

import android.app.Application
import android.net.Uri

/** 把整库写到用户选择的备份位置。 */
internal suspend fun writeBackup(model: StudioModel, uri: Uri) {
    val out = model.getApplication<Application>().contentResolver.openOutputStream(uri)
        ?: error("无法写入备份位置")
    // use closes the stream even if the export throws.
    out.use { model.library.exportBackup(it) }
}
