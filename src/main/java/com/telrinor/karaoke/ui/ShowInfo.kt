/*
 * Sets the info visibility state to true and never resets it.
 */
package com.telrinor.karaoke.ui

import androidx.compose.runtime.MutableState

internal class ShowInfo(private val info: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { info.value = true }
}
