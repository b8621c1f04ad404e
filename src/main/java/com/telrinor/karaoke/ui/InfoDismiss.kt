/*
 * A plain callback that sets the shared info state to false when invoked.
 */
package com.telrinor.karaoke.ui

import androidx.compose.runtime.MutableState

internal class InfoDismiss(private val info: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        info.value = false
    }
}
