/*
 * Action that denies the given WebView permission request and clears the shared pending-permission
 * state, so nothing stays parked.
 */
package com.telrinor.karaoke.ui

import android.webkit.PermissionRequest
import androidx.compose.runtime.MutableState

internal class CommunityDenyAction(
    private val request: PermissionRequest,
    private val pendingPermission: MutableState<PermissionRequest?>
) : () -> Unit {
    override fun invoke() {
        request.deny()
        pendingPermission.value = null
    }
}
