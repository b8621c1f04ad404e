/*
 * Sets the info state to true from the menu path, the same effect as ShowInfo.
 */
package com.telrinor.karaoke.ui

import androidx.compose.runtime.MutableState

internal class ShowInfoFromMenu(private val info: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { info.value = true }
}
