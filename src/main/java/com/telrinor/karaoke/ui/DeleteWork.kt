/*
 * Captures one recording and deletes it through the model only when invoked.
 */
package com.telrinor.karaoke.ui

import com.telrinor.karaoke.StudioModel
import com.telrinor.karaoke.data.Recording

internal class DeleteWork(
    private val model: StudioModel,
    private val work: Recording
) : () -> Unit {
    override fun invoke() { model.deleteWork(work) }
}
