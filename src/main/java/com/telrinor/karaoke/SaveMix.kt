/*
 * Renders effects for a voice take over a song with the given settings, then saves the mix to the
 * library as a recording.
 */
package com.telrinor.karaoke

import com.telrinor.karaoke.core.MixSettings
import com.telrinor.karaoke.data.Recording
import com.telrinor.karaoke.data.Song

import java.io.File

suspend fun StudioModel.saveMix(
    voice: File,
    song: Song,
    snapshot: MixSettings,
    title: String,
): Recording {
    renderEffects(voice, song, snapshot)
    // Without a score, the summary passed is an empty string.
    return library.saveMix(song, mixFile, title, score?.summary.orEmpty())
}
