/*
 * Suspending action that stops the model's playback when invoked.
 */
package com.telrinor.karaoke

private class PlaybackFocusStop(private val model: StudioModel) {
    suspend operator fun invoke() {
        model.stopPlayback()
    }
}
