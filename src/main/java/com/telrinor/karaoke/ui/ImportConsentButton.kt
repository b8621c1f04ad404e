/*
 * A composable text button whose click sets the shared importConsent state to false.
 */
package com.telrinor.karaoke.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ImportConsentButton(private val importConsent: MutableState<Boolean>) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Writing to the MutableState makes Compose recompose every reader of importConsent, so UI
        // that depends on it updates on the next frame.
        TextButton(
            onClick = { importConsent.value = false },
            content = { Text("取消") },
        )
    }
}
