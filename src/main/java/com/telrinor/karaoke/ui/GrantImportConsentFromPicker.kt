package com.telrinor.karaoke.ui

internal class GrantImportConsentFromPicker(
    private val importConsent: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {
    /**
     * Same effect as GrantImportConsent: sets consent to true and never clears it.
     */
    override fun invoke() { importConsent.value = true }
}
