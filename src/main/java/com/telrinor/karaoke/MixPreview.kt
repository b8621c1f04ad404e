/*
 * Delegates to the model's renderEffects with a voice file, a song and the MixSettings given at
 * construction; nothing is returned.
 */
package com.telrinor.karaoke

import com.telrinor.karaoke.core.MixSettings
import com.telrinor.karaoke.data.Song
import java.io.File

private class MixPreview(
    private val model: StudioModel,
    private val voice: File,
    private val song: Song,
    private val snapshot: MixSettings,
) {
    suspend operator fun invoke() {
        model.renderEffects(voice, song, snapshot)
    }
}
