/*
 * Downloads a free track into a temporary file through the model's catalog, turning throttled
 * progress callbacks into task-label updates on the model's scope.
 */
package com.telrinor.karaoke

import com.telrinor.karaoke.data.FreeTrack
import java.io.File
import kotlinx.coroutines.launch

private const val FreeTrackProgressMinIntervalMillis = 250L

/** 把免费曲目下载到临时文件。直接跑在调用方的协程上。 */
internal suspend fun downloadFreeTrack(model: StudioModel, fresh: FreeTrack, temporary: File) {
    // Starting at zero makes the first callback always update the label.
    var lastProgressReportMillis = 0L
    model.freeCatalog.download(fresh, temporary, model.downloadCancelled) { doneBytes, totalBytes ->
        val nowMillis = System.currentTimeMillis()
        if (nowMillis - lastProgressReportMillis >= FreeTrackProgressMinIntervalMillis) {
            lastProgressReportMillis = nowMillis
            model.scope.launch {
                // Skips the update if cancellation was flagged before the launched coroutine ran.
                if (!model.downloadCancelled.get()) {
                    // For example, 500 of 2000 bytes shows 25%; a total of zero or less shows
                    // kilobytes instead.
                    model.taskLabel = if (totalBytes > 0) "正在下载 ${doneBytes * 100 / totalBytes}%" else "正在下载 ${doneBytes / 1024} KB"
                }
            }
        }
    }
}
