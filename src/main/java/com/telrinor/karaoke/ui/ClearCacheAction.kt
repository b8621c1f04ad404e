/*
 * Defers the model's cache clearing into a callback that takes no arguments.
 */
package com.telrinor.karaoke.ui

import com.telrinor.karaoke.StudioModel

internal class ClearCacheAction(private val model: StudioModel) : () -> Unit {
    override fun invoke() { model.clearCache() }
}
