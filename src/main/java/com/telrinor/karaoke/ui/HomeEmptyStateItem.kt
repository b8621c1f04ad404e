/*
 * Renders the home list's empty-state row, whose title depends on whether model.query holds text,
 * and which offers importAudio as its action.
 */
package com.telrinor.karaoke.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.telrinor.karaoke.StudioModel

class HomeEmptyStateItem(
    private val model: StudioModel,
    private val importAudio: () -> Unit
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        EmptyState(
            if (model.query.isNotEmpty()) "没有找到这首歌" else "这里还没有歌曲",
            "可以换个关键词，或导入自己的伴奏。",
            "导入音频",
            importAudio
        )
    }
}
