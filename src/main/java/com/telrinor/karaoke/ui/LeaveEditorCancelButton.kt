/*
 * A composable text button whose click only sets leaveEditor to false, leaving the model and the
 * current page unchanged.
 */
package com.telrinor.karaoke.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class LeaveEditorCancelButton(private val leaveEditor: MutableState<Boolean>) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Unlike LeaveEditorConfirmButton, nothing is navigated here.
        TextButton(
            onClick = { leaveEditor.value = false },
            content = { Text("继续编辑") },
        )
    }
}
