/*
 * A composable text button whose click clears the shared leaveEditor state and then asks the model
 * to navigate to Page.DETAIL.
 */
package com.telrinor.karaoke.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.telrinor.karaoke.Page
import com.telrinor.karaoke.StudioModel

internal class LeaveEditorConfirmButton(private val model: StudioModel, private val leaveEditor: MutableState<Boolean>) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The flag is set to false before navigate runs, so the state already reads false by the
        // time the page changes.
        TextButton(
            onClick = { leaveEditor.value = false; model.navigate(Page.DETAIL) },
            content = { Text("离开") },
        )
    }
}
