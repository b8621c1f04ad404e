/*
 * WebView chrome client that screens page permission requests and file chooser calls. An allowed
 * audio-capture request is parked in the shared pending-permission state for a UI action to grant
 * or deny, and any other request is denied at once. A file chooser callback is stored in shared
 * state and fed by an audio-only document picker.
 */
package com.telrinor.karaoke.ui

import android.net.Uri
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class CommunityChromeClient(
    private val activeServer: MutableState<String?>,
    private val pendingPermission: MutableState<PermissionRequest?>,
    private val picker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val fileCallback: MutableState<ValueCallback<Array<Uri>>?>
) : WebChromeClient() {
    override fun onPermissionRequest(request: PermissionRequest) {
        if (!request.isAllowed) {
            request.deny()
            return
        }
        // Only one request is held at a time, so an older one is denied rather than left
        // unanswered.
        pendingPermission.value?.deny()
        pendingPermission.value = request
    }

    override fun onPermissionRequestCanceled(request: PermissionRequest) {
        // The identity check stops a cancel for an already replaced request from clearing the
        // newer one.
        if (pendingPermission.value === request) pendingPermission.value = null
    }

    override fun onShowFileChooser(webView: WebView?, callback: ValueCallback<Array<Uri>>, params: FileChooserParams?): Boolean {
        // A previous chooser callback that is still waiting gets null before it is replaced.
        fileCallback.value?.onReceiveValue(null)
        fileCallback.value = callback
        picker.launch(arrayOf("audio/*"))
        return true
    }

    // Only audio capture requested by the page currently loaded from the active server is allowed.
    private val PermissionRequest.isAllowed: Boolean
        get() = resources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE) &&
            activeServer.value?.let(Uri::parse)?.let { active ->
                origin.scheme == active.scheme && origin.host == active.host && origin.port == active.port
            } == true
}
