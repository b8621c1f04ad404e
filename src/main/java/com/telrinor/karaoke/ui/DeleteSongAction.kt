/*
 * Zero-argument callable that deletes its captured song through the model when invoked, usable as
 * a confirm callback.
 */
package com.telrinor.karaoke.ui

import com.telrinor.karaoke.StudioModel
import com.telrinor.karaoke.data.Song

internal class DeleteSongAction(
    private val model: StudioModel,
    private val song: Song
) : () -> Unit {
    override fun invoke() {
        model.deleteSong(song)
    }
}
