/*
 * A single-use suspend action: construct it with the track and file, then call it to get the
 * library's Song.
 */
package com.telrinor.karaoke

import com.telrinor.karaoke.data.FreeTrack
import com.telrinor.karaoke.data.Song
import java.io.File

/** 把下载到临时文件的免费曲目导入曲库。 */
private class FreeTrackImporter(
    private val model: StudioModel,
    private val fresh: FreeTrack,
    private val temporary: File,
) {
    suspend operator fun invoke(): Song = model.library.importFree(fresh, temporary)
}
