/*
 * Stores the received text as the current attribution, replacing any previous value.
 */
package com.telrinor.karaoke.ui

import androidx.compose.runtime.MutableState

internal class SetAttribution(private val attribution: MutableState<String?>) : (String) -> Unit {
    override fun invoke(it: String) { attribution.value = it }
}
