/*
 * Defers discarding the model's draft until this callback is invoked.
 */
package com.telrinor.karaoke.ui

import com.telrinor.karaoke.StudioModel

internal class DiscardDraftAction(private val model: StudioModel) : () -> Unit {
    override fun invoke() { model.discardDraft() }
}
