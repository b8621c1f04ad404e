/*
 * Starts recording only when the model has no draft. Otherwise it raises the replace-draft flag
 * and leaves the start for later.
 */
package com.telrinor.karaoke.ui

import androidx.compose.runtime.MutableState
import com.telrinor.karaoke.StudioModel

internal class RecordStartAction(
    private val model: StudioModel,
    private val startRecording: () -> Unit,
    private val replaceDraft: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() { if (model.hasDraft) replaceDraft.value = true else startRecording() }
}
