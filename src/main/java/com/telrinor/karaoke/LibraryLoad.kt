/*
 * Suspending action that asks the model's library to load itself.
 */
package com.telrinor.karaoke

internal class LibraryLoad(private val model: StudioModel) {
    suspend operator fun invoke() {
        model.library.load()
    }
}
