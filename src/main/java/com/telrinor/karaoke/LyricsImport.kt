/*
 * Passes a song and a lyrics Uri to the library's importLyrics and returns the Song it yields.
 */
package com.telrinor.karaoke

import android.net.Uri
import com.telrinor.karaoke.data.Song

private class LyricsImport(
    private val model: StudioModel,
    private val song: Song,
    private val uri: Uri,
) {
    suspend operator fun invoke(): Song = model.library.importLyrics(song, uri)
}
