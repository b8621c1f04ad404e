/*
 * Click action that answers a waiting WebView audio-capture request once the app holds the
 * RECORD_AUDIO runtime permission, and otherwise launches the system prompt. It grants the request
 * only when it comes from the active server's origin and denies it in every other case. Once the
 * request is answered, it clears the shared pending-permission state.
 */
package com.telrinor.karaoke.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.webkit.PermissionRequest
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat

internal class CommunityAudioPermissionAction(
    private val context: Context,
    private val request: PermissionRequest,
    private val audioPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val activeServer: MutableState<String?>,
    private val pendingPermission: MutableState<PermissionRequest?>
) : () -> Unit {
    override fun invoke() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            if (request.isAllowed) request.grant(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
            else request.deny()
            pendingPermission.value = null
        } else {
            audioPermission.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    // Only audio capture requested by the page currently loaded from the active server is allowed.
    private val PermissionRequest.isAllowed: Boolean
        get() = resources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE) &&
            activeServer.value?.let(Uri::parse)?.let { active ->
                origin.scheme == active.scheme &&
                    origin.host == active.host &&
                    origin.port == active.port
            } == true
}
