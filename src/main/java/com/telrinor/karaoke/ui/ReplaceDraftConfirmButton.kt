/*
 * A composable text button whose click clears replaceDraft and then runs the injected
 * startRecording callback.
 */
package com.telrinor.karaoke.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ReplaceDraftConfirmButton(private val startRecording: () -> Unit, private val replaceDraft: MutableState<Boolean>) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The flag is cleared before startRecording runs, so it already reads false while the
        // recording starts.
        TextButton(
            onClick = { replaceDraft.value = false; startRecording() },
            content = { Text("重新录制") },
        )
    }
}
