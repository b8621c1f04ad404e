/*
 * Invoking it stages a delete prompt by storing a message and a pending DeleteSongAction in the
 * shared confirmation state.
 */
package com.telrinor.karaoke.ui

import androidx.compose.runtime.MutableState
import com.telrinor.karaoke.StudioModel
import com.telrinor.karaoke.data.Song

internal class DeleteConfirmAction(
    private val song: Song,
    private val model: StudioModel,
    private val confirmation: MutableState<Pair<String, () -> Unit>?>
) : () -> Unit {
    override fun invoke() {
        // Nothing is deleted here; the paired action runs only when a reader of this state calls
        // it.
        confirmation.value = "\u4ece\u672c\u673a\u66f2\u5e93\u79fb\u9664\u201c" + song.title + "\u201d\uff1f\u5df2\u4fdd\u5b58\u7684\u6df7\u97f3\u4f5c\u54c1\u4e0d\u53d7\u5f71\u54cd\u3002" to DeleteSongAction(model, song)
    }
}
