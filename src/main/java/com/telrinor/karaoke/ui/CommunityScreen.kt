/*
 * Lets the user type a community server address, checks that it is http or https with a host, and
 * loads it in an embedded WebView with JavaScript and DOM storage enabled. The remembered state
 * holders are shared with the WebView clients and the action classes. A non-null problem shows an
 * error row, and a non-null pendingPermission raises the microphone dialog. fileCallback waits for
 * the document picker's result. Back presses walk the WebView's history before leaving, and
 * activity pause and resume are forwarded to the WebView.
 */
package com.telrinor.karaoke.ui

import android.net.Uri
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

/** 社区页：在网页视图中打开用户自己的社区服务器。 */
@Composable
internal fun CommunityScreen(back: () -> Unit) {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    // Shared state: the accepted server address, the error text, the page's pending permission
    // request, the open file-chooser callback, and the WebView once it has been created.
    val activeServer = remember { mutableStateOf<String?>(null) }
    val problem = remember { mutableStateOf<String?>(null) }
    val pendingPermission = remember { mutableStateOf<PermissionRequest?>(null) }
    val fileCallback = remember { mutableStateOf<ValueCallback<Array<Uri>>?>(null) }
    val browser = remember { mutableStateOf<WebView?>(null) }
    var address by remember { mutableStateOf("") }
    // Hands the picked document, or null when cancelled, to the waiting WebView file callback,
    // then clears it so a later result never reaches an answered callback.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        fileCallback.value?.onReceiveValue(uri?.let { arrayOf(it) })
        fileCallback.value = null
    }
    // The system prompt's answer settles the pending request: granted runs the grant again, now
    // with RECORD_AUDIO held; refused denies it.
    lateinit var audioPermission: ManagedActivityResultLauncher<String, Boolean>
    // The launcher's own callback passes audioPermission on to CommunityAudioPermissionAction, so
    // the variable is declared lateinit before the launcher exists and assigned here.
    audioPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val request = pendingPermission.value ?: return@rememberLauncherForActivityResult
        if (granted) CommunityAudioPermissionAction(context, request, audioPermission, activeServer, pendingPermission)()
        else CommunityDenyAction(request, pendingPermission)()
    }
    // Keyed on the lifecycle owner, the observer forwards ON_PAUSE and ON_RESUME to the WebView,
    // which stays null until the AndroidView factory has run.
    DisposableEffect(owner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_PAUSE -> browser.value?.onPause()
                Lifecycle.Event.ON_RESUME -> browser.value?.onResume()
                else -> Unit
            }
        }
        owner.lifecycle.addObserver(observer)
        // The effect's cleanup is the object CommunityScreenDispose builds from the owner, this
        // observer and the permission, file-callback and browser state.
        CommunityScreenDispose(owner, observer, pendingPermission, fileCallback, browser)
    }
    // Used by both the system back gesture and the toolbar arrow. It steps back through page
    // history while there is any, and only then calls back.
    val leave = {
        val web = browser.value
        if (web != null && web.canGoBack()) web.goBack() else back()
    }
    BackHandler(onBack = leave)

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.padding(horizontal = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(leave) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "返回") }
            Text("社区", fontWeight = FontWeight.Bold, fontSize = 20.sp)
        }
        Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(address, { address = it }, Modifier.weight(1f), placeholder = { Text("自托管社区服务器地址") }, singleLine = true)
            TextButton({
                // The trimmed text must parse with scheme http or https and a non-empty host; an
                // address typed without a scheme has a null scheme and gets the message.
                val uri = Uri.parse(address.trim())
                if (uri.scheme !in listOf("http", "https") || uri.host.isNullOrEmpty()) {
                    problem.value = "请输入以 http:// 或 https:// 开头的社区服务器地址。"
                } else {
                    problem.value = null
                    // activeServer, which the web clients and the permission action receive, is
                    // updated before the load begins; if the WebView does not exist yet, nothing
                    // is loaded.
                    activeServer.value = uri.toString()
                    browser.value?.loadUrl(uri.toString())
                }
            }) { Text("连接") }
        }
        problem.value?.let { text ->
            Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(text, Modifier.weight(1f), color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
                // Clears problem, which hides this row.
                TextButton(CommunityClearProblemAction(problem)) { Text("知道了") }
            }
        }
        AndroidView(
            factory = {
                WebView(it).apply {
                    // The factory runs once per AndroidView, and it also publishes the WebView
                    // into browser so that connect, back and lifecycle handling can reach it.
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    webViewClient = CommunityWebViewClient(activeServer, problem)
                    webChromeClient = CommunityChromeClient(activeServer, pendingPermission, picker, fileCallback)
                    browser.value = this
                }
            },
            modifier = Modifier.fillMaxWidth().weight(1f),
        )
    }

    // An empty onDismissRequest keeps the dialog open until Allow or Deny is chosen; both actions
    // receive pendingPermission, the state that shows the dialog.
    pendingPermission.value?.let { request ->
        AlertDialog(
            onDismissRequest = {},
            title = { Text("社区页面请求使用麦克风") },
            text = { Text("${request.origin} 想要录音。只在你信任这台服务器时允许。") },
            confirmButton = { TextButton(CommunityAudioPermissionAction(context, request, audioPermission, activeServer, pendingPermission)) { Text("允许") } },
            dismissButton = { TextButton(CommunityDenyAction(request, pendingPermission)) { Text("拒绝") } },
        )
    }
}
