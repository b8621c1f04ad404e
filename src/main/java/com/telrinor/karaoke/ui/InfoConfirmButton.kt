/*
 * A composable text button whose click sets the shared info state to false.
 */
package com.telrinor.karaoke.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class InfoConfirmButton(private val info: MutableState<Boolean>) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // This does the same state write as InfoDismiss, so both the button and the dismiss path
        // leave info in the same state.
        TextButton(
            onClick = { info.value = false },
            content = { Text("知道了") },
        )
    }
}
