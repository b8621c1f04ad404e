/*
 * A plain callback that sets replaceDraft to false, the same write ReplaceDraftCancelButton makes
 * on click.
 */
package com.telrinor.karaoke.ui

import androidx.compose.runtime.MutableState

internal class ReplaceDraftDismiss(private val replaceDraft: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        replaceDraft.value = false
    }
}
