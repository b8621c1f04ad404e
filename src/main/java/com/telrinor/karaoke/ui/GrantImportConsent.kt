package com.telrinor.karaoke.ui

internal class GrantImportConsent(
    private val importConsent: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {
    /**
     * Only ever sets consent to true; this class never clears it.
     */
    override fun invoke() { importConsent.value = true }
}
