/*
 * Maps menu action names to their effects. "backup" opens the save picker directly. "cache",
 * "restore" and "draft" only store a prompt text paired with a deferred callback in the
 * confirmation state. Those three change nothing until the paired callback is invoked. For
 * "restore", even the picker launch is deferred.
 */
package com.telrinor.karaoke.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.telrinor.karaoke.StudioModel

internal class MenuActionHandler(
    private val backupPicker: ManagedActivityResultLauncher<String, Uri?>,
    private val model: StudioModel,
    private val restorePicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val confirmation: MutableState<Pair<String, () -> Unit>?>
) : (String) -> Unit {
    override fun invoke(action: String) {
                    // Any name not listed falls through with no effect. Backup always suggests the
                    // same fixed file name.
                    when (action) {
                        "backup" -> backupPicker.launch("telrinor-backup.zip")
                        "cache" ->
                            confirmation.value =
                                "清理临时下载和分享文件？歌曲、作品和草稿会保留。" to ClearCacheAction(model)
                        "restore" -> {
                            confirmation.value =
                                "恢复将合并备份中的曲库与作品，不覆盖已有同 ID 内容。仅选择你信任的拾音备份，最大 512 MB。" to LaunchRestorePicker(restorePicker)
                        }
                        "draft" -> {
                            confirmation.value =
                                "永久删除未完成的录音草稿？" to DiscardDraftAction(model)
                        }
                    }
    }
}
