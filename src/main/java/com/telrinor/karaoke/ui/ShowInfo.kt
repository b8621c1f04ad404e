package com.telrinor.karaoke.ui

internal class ShowInfo(private val info: androidx.compose.runtime.MutableState<Boolean>) : () -> Unit {
    /**
     * Only ever sets the flag to true; never hides the info.
     */
    override fun invoke() { info.value = true }
}
