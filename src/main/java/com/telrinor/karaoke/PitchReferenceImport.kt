/*
 * Passes a song and a pitch-reference Uri to the library's importReference and returns the
 * resulting Song.
 */
package com.telrinor.karaoke

import android.net.Uri
import com.telrinor.karaoke.data.Song

internal class PitchReferenceImport(
    private val model: StudioModel,
    private val song: Song,
    private val uri: Uri,
) {
    suspend operator fun invoke(): Song = model.library.importReference(song, uri)
}
