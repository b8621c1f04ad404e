/*
 * Opens an output stream for the Uri, then streams the recording's work file through
 * WaveAttribution.
 */
package com.telrinor.karaoke

import android.app.Application
import android.net.Uri
import com.telrinor.karaoke.core.WaveAttribution
import com.telrinor.karaoke.data.Recording

/** 把作品连同署名信息写入用户指定的导出位置。 */
internal class WaveExport(
    private val model: StudioModel,
    private val uri: Uri,
    private val work: Recording,
) {
    suspend operator fun invoke() {
        // If the resolver yields no stream, error throws IllegalStateException and nothing is
        // exported.
        val stream = model.getApplication<Application>().contentResolver.openOutputStream(uri)
            ?: error("无法写入目标位置")
        stream.use {
            WaveAttribution.export(model.library.workFile(work), it, work.attribution)
        }
    }
}
