/*
 * Suspending action returning the Song the library's training call yields.
 */
package com.telrinor.karaoke

import com.telrinor.karaoke.data.Song

internal class TrainingSong(
    private val model: StudioModel,
) {
    suspend operator fun invoke(): Song = model.library.training()
}
