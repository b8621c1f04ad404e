/*
 * Sets the shared import-consent state to true when invoked and never clears it.
 */
package com.telrinor.karaoke.ui

import androidx.compose.runtime.MutableState

internal class GrantImportConsent(
    private val importConsent: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() { importConsent.value = true }
}
