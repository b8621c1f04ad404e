/*
 * Disposal for the community screen, which detaches the lifecycle observer and answers any waiting
 * permission request and file chooser callback. It then tells the page it is hiding and tears down
 * the WebView.
 */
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
    private val pendingPermission: MutableState<PermissionRequest?>,
    private val fileCallback: MutableState<ValueCallback<Array<Uri>>?>,
    private val browser: MutableState<WebView?>
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
        pendingPermission.value?.deny()
        fileCallback.value?.onReceiveValue(null)
        // The pagehide event is dispatched before the page is replaced by about:blank and the
        // WebView is destroyed.
        browser.value?.evaluateJavascript("window.dispatchEvent(new Event('pagehide'));", null)
        browser.value?.loadUrl("about:blank")
        browser.value?.destroy()
    }
}
