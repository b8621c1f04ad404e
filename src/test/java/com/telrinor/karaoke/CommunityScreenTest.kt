/*
 * Checks the community page, which loads a user-entered server address in a WebView and keeps it
 * to that origin. Before each test, setup opens the page, types the address, presses 连接 and finds
 * the WebView in the activity's view tree. The tests then call the WebView's clients directly with
 * hand-built requests and permission requests. One test covers navigation and load errors; the
 * other follows a microphone request from the web page through the Android permission to leaving
 * the page.
 */
package com.telrinor.karaoke

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.PermissionRequest
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The community page: the user's own server in a web view, kept to its origin. */
@RunWith(RobolectricTestRunner::class)
class CommunityScreenTest {
    @get:Rule(order = 0)
    val fresh = FreshApplication()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()
    private lateinit var model: StudioModel
    private lateinit var web: WebView

    @Before
    fun open() {
        model = rule.activity.studioModel()
        model.settle()
        model.navigate(Page.COMMUNITY)
        rule.onNode(hasSetTextAction()).performTextInput("http://music.home.test:8080/")
        rule.onNodeWithText("连接").performClick()
        rule.waitForIdle()
        // The WebView is looked up only after connecting and the idle wait, and !! fails the setup
        // if none was created.
        web = find(rule.activity.window.decorView)!!
    }

    /**
     * Searches depth first, returning the view itself if it is a WebView, or else the first
     * WebView found among its children in order.
     */
    private fun find(view: View): WebView? = view as? WebView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }

    /**
     * Builds a minimal GET request with a gesture and no redirect. Passing mainFrame as false
     * marks it as a subresource, such as an image.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Records how the page's permission request was answered: "none" until grant or deny is
     * called, then "granted" or "denied".
     */
    private class Microphone(private val from: String) : PermissionRequest() {
        var answer = "none"
        override fun getOrigin(): Uri = Uri.parse(from)
        override fun getResources() = arrayOf(RESOURCE_AUDIO_CAPTURE)
        override fun grant(resources: Array<out String>) { answer = "granted" }
        override fun deny() { answer = "denied" }
    }

    @Test
    fun addressLoadsAndOnlyItsOriginMayNavigate() {
        // Connecting loads exactly the typed address.
        assertEquals("http://music.home.test:8080/", shadowOf(web).lastLoadedUrl)
        val client = shadowOf(web).webViewClient
        // false lets the WebView follow a link with the same scheme, host and port. true blocks
        // another host, and also the same host over https, since the different scheme makes it a
        // different origin.
        assertFalse(client.shouldOverrideUrlLoading(web, request("http://music.home.test:8080/songs/2")))
        assertTrue(client.shouldOverrideUrlLoading(web, request("http://tracker.example/ad")))
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://music.home.test:8080/")))

        // A failed subresource raises no dialog; only a main-frame failure shows the connection
        // error, which 知道了 then dismisses.
        client.onReceivedError(web, request("http://music.home.test:8080/logo.png", mainFrame = false), null)
        rule.waitForIdle()
        rule.onNodeWithText("知道了").assertDoesNotExist()
        client.onReceivedError(web, request("http://music.home.test:8080/"), null)
        rule.waitForIdle()
        rule.onNodeWithText("无法连接社区服务，请检查网络、服务器地址或稍后重试。").assertExists()
        rule.onNodeWithText("知道了").performClick()
        rule.onNodeWithText("无法连接社区服务，请检查网络、服务器地址或稍后重试。").assertDoesNotExist()
    }

    @Test
    fun microphoneIsGrantedToTheActiveOriginAfterThePermission() {
        val chrome = shadowOf(web).webChromeClient
        val stranger = Microphone("https://tracker.example")
        // A request from an origin other than the loaded server is denied at once, without a
        // prompt.
        chrome.onPermissionRequest(stranger)
        assertEquals("denied", stranger.answer)

        val own = Microphone("http://music.home.test:8080")
        chrome.onPermissionRequest(own)
        // Approving in the app's prompt only leads to the Android RECORD_AUDIO request. The page's
        // request stays unanswered until that result arrives.
        rule.onNodeWithText("允许").performClick()
        val asked = shadowOf(rule.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), asked.requestedPermissions.toList())
        assertEquals("none", own.answer)
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        @Suppress("DEPRECATION")
        rule.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        rule.waitForIdle()
        assertEquals("granted", own.answer)
        rule.onNodeWithText("允许").assertDoesNotExist()

        // Leaving the page denies what is still pending and blanks the page.
        val late = Microphone("http://music.home.test:8080")
        chrome.onPermissionRequest(late)
        rule.activity.onBackPressedDispatcher.onBackPressed()
        rule.waitForIdle()
        assertEquals(Page.HOME, model.page)
        assertEquals("denied", late.answer)
        assertEquals("about:blank", shadowOf(web).lastLoadedUrl)
    }
}
