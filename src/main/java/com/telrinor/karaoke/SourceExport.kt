/*
 * Opens an output stream for the Uri, then streams the song's backing file out through
 * WaveAttribution.
 */
package com.telrinor.karaoke

import android.app.Application
import android.net.Uri
import com.telrinor.karaoke.core.WaveAttribution
import com.telrinor.karaoke.data.Song

/** 把伴奏连同署名信息写入用户指定的导出位置。 */
internal class SourceExport(
    private val model: StudioModel,
    private val uri: Uri,
    private val song: Song,
) {
    suspend operator fun invoke() {
        // A null stream makes error throw IllegalStateException before anything is written.
        val stream = model.getApplication<Application>().contentResolver.openOutputStream(uri)
            ?: error("无法写入目标位置")
        stream.use {
            WaveAttribution.export(model.library.backing(song), it, song.attribution)
        }
    }
}
