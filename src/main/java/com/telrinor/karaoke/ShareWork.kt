/*
 * Exports a recording with its attribution into a share folder under the app cache and returns
 * that file.
 */
package com.telrinor.karaoke

import android.app.Application

import com.telrinor.karaoke.core.WaveAttribution
import com.telrinor.karaoke.data.Recording

import java.io.File
import java.io.FileOutputStream

suspend fun StudioModel.shareWork(context: Application, work: Recording): File {
    // mkdirs leaves an existing folder alone, and its result is not checked.
    val directory = File(context.cacheDir, "share").apply { mkdirs() }
    // Named by recording id, so sharing the same work again overwrites the earlier file.
    val output = File(directory, "${work.id}.wav")
    FileOutputStream(output).use { out ->
        WaveAttribution.export(library.workFile(work), out, work.attribution)
    }
    return output
}
