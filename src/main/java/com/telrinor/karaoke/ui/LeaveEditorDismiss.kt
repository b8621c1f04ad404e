/*
 * A plain callback that sets leaveEditor to false, the same write LeaveEditorCancelButton makes on
 * click.
 */
package com.telrinor.karaoke.ui

import androidx.compose.runtime.MutableState

internal class LeaveEditorDismiss(private val leaveEditor: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        leaveEditor.value = false
    }
}
