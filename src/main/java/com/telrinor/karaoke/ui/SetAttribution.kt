package com.telrinor.karaoke.ui

internal class SetAttribution(private val attribution: androidx.compose.runtime.MutableState<String?>) : (String) -> Unit {
    /**
     * Overwrites any previous attribution; the state allows null but this never writes it.
     */
    override fun invoke(it: String) { attribution.value = it }
}
