/*
 * A zero-argument callback that only forwards to model.cancelDownload().
 */
package com.telrinor.karaoke.ui

import com.telrinor.karaoke.StudioModel

internal class CancelDownloadAction(private val model: StudioModel) : () -> Unit {
    override fun invoke() {
        model.cancelDownload()
    }
}
