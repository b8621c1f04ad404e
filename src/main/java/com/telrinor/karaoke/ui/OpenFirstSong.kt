/*
 * Builds a callback that opens the model's first song. With no songs, calling it does nothing.
 */
package com.telrinor.karaoke.ui

import com.telrinor.karaoke.StudioModel

internal fun openFirstSong(model: StudioModel): () -> Unit {
    return { model.songs.firstOrNull()?.let(model::open) }
}
