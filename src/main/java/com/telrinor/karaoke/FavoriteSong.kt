/*
 * Marks one song as favorite through the model's library, suspending until done.
 */
package com.telrinor.karaoke

import com.telrinor.karaoke.data.Song

internal class FavoriteSong(
    private val model: StudioModel,
    private val song: Song,
) {
    suspend operator fun invoke() {
        model.library.favorite(song)
    }
}
