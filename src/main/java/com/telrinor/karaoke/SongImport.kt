package com.telrinor.karaoke

import android.net.Uri
import com.telrinor.karaoke.data.Song

internal class SongImport(
    private val model: StudioModel,
    private val uri: Uri,
) {
    /**
     * The result is the Song that import returns for uri.
     */
    suspend operator fun invoke(): Song = model.library.import(uri)
}
