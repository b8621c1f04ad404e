package com.telrinor.karaoke.ui

import android.net.Uri
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class CommunityScreenDispose(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val permissionDelegate: MutableState<PermissionRequest?>,
    private val fileCallbackDelegate: MutableState<ValueCallback<Array<Uri>>?>,
    private val browserDelegate: MutableState<WebView?>
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
        // The pending request is denied and the file callback gets null so neither is left
        // unanswered.
        permissionDelegate.value?.deny()
        fileCallbackDelegate.value?.onReceiveValue(null)
        // The page gets a pagehide event before it is blanked and the view is destroyed.
        browserDelegate.value?.evaluateJavascript("window.dispatchEvent(new Event('pagehide'));", null)
        browserDelegate.value?.loadUrl("about:blank")
        browserDelegate.value?.destroy()
    }
}
