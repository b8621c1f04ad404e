/*
 * A composable text button whose click only sets replaceDraft to false and starts nothing.
 */
package com.telrinor.karaoke.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ReplaceDraftCancelButton(private val replaceDraft: MutableState<Boolean>) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Unlike ReplaceDraftConfirmButton, this button never calls startRecording.
        TextButton(
            onClick = { replaceDraft.value = false },
            content = { Text("取消") },
        )
    }
}
