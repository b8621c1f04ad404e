/*
 * Deletes temporary cache content: the share folder, the model's mix file, and leftover .download
 * or .source files.
 */
package com.telrinor.karaoke

import android.app.Application
import java.io.File

/**
 * 清空缓存目录里的临时文件。
 */
internal fun clearCache(context: Application, model: StudioModel) {
    // The share folder is removed only if it exists as a directory.
    File(context.cacheDir, "share").takeIf { it.isDirectory }?.deleteRecursively()
    model.mixFile.delete()
    // 删掉缓存目录里残留的下载文件和源文件
    context.cacheDir.listFiles()
        ?.filter { it.isFile && (it.name.endsWith(".download") || it.name.endsWith(".source")) }
        ?.forEach { it.delete() }
}
