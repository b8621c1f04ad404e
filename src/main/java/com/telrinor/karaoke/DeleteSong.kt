/*
 * Deletes a song through the model's library, on the caller's coroutine.
 */
package com.telrinor.karaoke

import com.telrinor.karaoke.data.Song

/** 删歌。直接跑在调用方的协程上。 */
internal suspend fun deleteSong(model: StudioModel, song: Song) {
    model.library.deleteSong(song)
}
