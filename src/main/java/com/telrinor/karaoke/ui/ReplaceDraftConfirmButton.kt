package com.telrinor.karaoke.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class ReplaceDraftConfirmButton(private val startRecording: () -> Unit, private val replaceDraft: MutableState<Boolean>) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Clears the flag before startRecording, so the prompt stays closed even if recording
        // fails.
        TextButton(
            onClick = { replaceDraft.value = false; startRecording() },
            content = `ComposableSingletons$TelrinorAppKt`.lambda_18,
        )
    }
}
