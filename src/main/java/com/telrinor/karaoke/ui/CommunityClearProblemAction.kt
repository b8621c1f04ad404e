/*
 * Action that clears the shared problem message, dismissing any error it held.
 */
package com.telrinor.karaoke.ui

import androidx.compose.runtime.MutableState

internal class CommunityClearProblemAction(private val problem: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        problem.value = null
    }
}
