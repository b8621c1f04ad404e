/*
 * Sets the given import-consent state to true, and repeated calls leave it true.
 */
package com.telrinor.karaoke.ui

import androidx.compose.runtime.MutableState

internal class GrantImportConsentFromPicker(
    private val importConsent: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() { importConsent.value = true }
}
