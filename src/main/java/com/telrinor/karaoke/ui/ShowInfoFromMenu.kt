package com.telrinor.karaoke.ui

internal class ShowInfoFromMenu(private val info: androidx.compose.runtime.MutableState<Boolean>) : () -> Unit {
    /**
     * Same as ShowInfo: only ever sets the flag to true.
     */
    override fun invoke() { info.value = true }
}
