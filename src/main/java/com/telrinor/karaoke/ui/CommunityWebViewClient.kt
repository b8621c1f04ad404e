/*
 * WebView client that keeps navigation on the active server's origin and reports main-frame load
 * failures through the shared problem state.
 */
package com.telrinor.karaoke.ui

import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState

internal class CommunityWebViewClient(
    private val activeServer: MutableState<String?>,
    private val problem: MutableState<String?>
) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val destination = request?.url ?: return true
        val active = activeServer.value?.let(Uri::parse) ?: return true
        return destination.scheme != active.scheme || destination.host != active.host || destination.port != active.port
    }

    @Suppress("DEPRECATION")
    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        if (request?.isForMainFrame == true) problem.value = "无法连接社区服务，请检查网络、服务器地址或稍后重试。"
    }
}
