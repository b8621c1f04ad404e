/*
 * Clicks through MainActivity's Compose screens under Robolectric and checks StudioModel's page,
 * flags and lists after each step. Rule order matters here: FreshApplication clears the cached
 * view-model factory and file-provider roots before the compose rule starts the activity, so every
 * test holds a new model. Model work ends on real threads, so click settles the model before
 * letting Compose go idle. Takes are sung through Robolectric's AudioRecord, fed a tone in real
 * time. A restart is mimicked by building a second model on the same application.
 */
package com.telrinor.karaoke

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The screens' jobs, clicked through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    @get:Rule(order = 0)
    val fresh = FreshApplication()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()
    private lateinit var model: StudioModel

    @Before
    fun start() {
        playAnyMedia()
        // This is the activity's own view model, so the state that clicks change is the state read
        // here.
        model = rule.activity.studioModel()
        model.settle()
    }

    private fun scrollTo(text: String) {
        // The screen is expected to have exactly one vertically scrollable node. It is scrolled
        // until a node with the given text is composed and in view.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)).performScrollToNode(hasText(text))
    }

    private fun click(text: String) {
        // onNodeWithText fails unless exactly one node shows the text.
        rule.onNodeWithText(text).performClick()
        model.settle()
        // Settling first lets the model's state change before Compose recomposes from it.
        rule.waitForIdle()
    }

    /** Starts a take with [clicks] and records over the selected song until [ms] of it have passed, in real time. */
    private fun sing(ms: Long, vararg clicks: String = arrayOf("开始录音")) {
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        singInto(::trainingPitch)
        clicks.forEach(::click)
        assertTrue(model.recording)
        // The microphone source sleeps in real time on each read, so elapsed grows only with wall
        // time. Each pass sleeps 40 ms and advances the main looper 80 ms to run the model's
        // updates, so 1,500 ms takes about 38 passes.
        while (model.elapsed < ms) {
            Thread.sleep(40)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(80))
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun homeSearchAndCategoryOpenAFavouritedSong() {
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)).performScrollToNode(hasSetTextAction())
        rule.onNode(hasSetTextAction()).performTextInput("晨光")
        // The clear button is the clickable node inside the text field, and its window bounds mark
        // the pixels to inspect.
        val clear = rule.onNode(hasClickAction() and hasAnyAncestor(hasSetTextAction())).fetchSemanticsNode().boundsInWindow
        val view = rule.activity.window.decorView
        // Native graphics mode lets the decor view draw real pixels into the bitmap.
        val screen = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        val pixels = IntArray(clear.width.toInt() * clear.height.toInt())
        screen.getPixels(pixels, 0, clear.width.toInt(), clear.left.toInt(), clear.top.toInt(), clear.width.toInt(), clear.height.toInt())
        // it and 0xFF is the blue channel of an ARGB pixel. One value under 160 means something
        // drawn there is darker than the white field.
        assertTrue("the clear button shows on the white field", pixels.any { (it and 0xFF) < 160 })
        scrollTo("本地")
        click("本地")
        // With the search text still set, this category is expected to show the no-result message.
        scrollTo("没有找到这首歌")
        scrollTo("原创")
        click("原创")
        scrollTo("晨光练习曲")
        // The favourite toggle is found by its content description. The category with the same
        // label is matched by text further down.
        rule.onNodeWithContentDescription("收藏").performClick()
        model.settle()
        assertTrue(model.songs.first { it.id == "demo-dawn" }.favorite)
        scrollTo("收藏")
        click("收藏")
        scrollTo("晨光练习曲")
        click("晨光练习曲")
        assertEquals(Page.DETAIL, model.page)
        assertEquals("demo-dawn", model.selected!!.id)
        rule.onNodeWithText("开始演唱").assertExists()
    }

    @Test
    fun takeReachesTheEditorKeepsTheMixAndIsSavedWithItsScore() {
        scrollTo("评分练习")
        click("评分练习")
        click("开始演唱")
        assertEquals(Page.STUDIO, model.page)
        sing(1_500)
        click("完成")
        // Going back from the editor asks first. One answer keeps the editor open, and the other
        // returns to the song.
        rule.onNodeWithContentDescription("返回").performClick()
        click("继续编辑")
        assertEquals(Page.EDITOR, model.page)
        rule.onNodeWithContentDescription("返回").performClick()
        click("离开")
        assertEquals(Page.DETAIL, model.page)

        click("开始演唱")
        click("开始录音")
        // Cancelling stops the take but keeps a draft.
        click("取消")
        assertFalse(model.recording)
        assertTrue(model.hasDraft)
        // With a draft kept, starting again is followed by the re-record choice. Singing for 5.5 s
        // reaches the 2 s and 4 s guide notes of trainingPitch.
        sing(5_500, "开始录音", "重新录制")
        click("完成")
        assertEquals(Page.EDITOR, model.page)
        val summary = model.score!!.summary
        rule.onNodeWithContentDescription("人声音量").performSemanticsAction(SemanticsActions.SetProgress) { it(1.5f) }
        rule.waitForIdle()
        assertEquals(1.5f, model.settings.vocal)
        // A second model on the same application reads the vocal level back from storage.
        val restarted = fresh.launch()
        assertEquals(1.5f, restarted.settings.vocal)

        rule.onNodeWithText("保存作品").performScrollTo()
        click("保存作品")
        assertEquals(Page.WORKS, model.page)
        rule.onNodeWithText(summary).assertExists()
    }

    @Test
    fun importConsentLetsThePickedAudioOpenAsASong() {
        click("导入音频")
        click("取消")
        assertNull(shadowOf(rule.activity).nextStartedActivityForResult)
        click("导入音频")
        click("选择音频")
        val picker = shadowOf(rule.activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
        val wav = File(rule.activity.cacheDir, "picked.wav").also { writeTone(it, 2_000) { 440.0 } }
        val uri = Uri.parse("content://picked/song")
        shadowOf(rule.activity.contentResolver).registerInputStream(uri, wav.inputStream())
        // The picker result carries the URI that was registered with the 2 s tone.
        shadowOf(rule.activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(uri))
        model.settle()
        rule.waitForIdle()
        assertEquals(Page.DETAIL, model.page)
        assertEquals(2_000L, model.selected!!.durationMs)
        rule.onNodeWithText("导入的伴奏").assertIsDisplayed()
    }

    @Test
    fun workPlaysAndSeeks() {
        model.open(model.songs.first())
        writeTone(model.draftFile, 5_000) { 330.0 }
        rule.activity.getSharedPreferences("studio", Context.MODE_PRIVATE).edit().putString("draftSong", model.selected!!.id).commit()
        model.resumeDraft()
        model.settle()
        model.save()
        model.settle()
        rule.waitForIdle()
        click("播放")
        val work = model.works.single()
        assertEquals(work.id, model.playing)
        // playAnyMedia makes playback report 40 s whatever the file, so 20,000 ms is a valid seek
        // even though the work's audio is 5 s.
        rule.onNodeWithContentDescription("播放进度").performSemanticsAction(SemanticsActions.SetProgress) { it(20_000f) }
        assertEquals(20_000L, model.playbackPosition)
        click("停止")
        assertNull(model.playing)
    }

    @Test
    fun profileMenuActionsReachTheirConfirmation() {
        click("我的")
        assertEquals(Page.PROFILE, model.page)
        click("备份曲库与作品")
        val backup = shadowOf(rule.activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, backup.action)
        assertEquals("telrinor-backup.zip", backup.getStringExtra(Intent.EXTRA_TITLE))

        click("从备份恢复")
        assertNull(shadowOf(rule.activity).nextStartedActivityForResult)
        click("确定")
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(rule.activity).nextStartedActivityForResult.intent.action)

        click("清理临时文件")
        rule.onNodeWithText("清理临时下载和分享文件？歌曲、作品和草稿会保留。").assertExists()
        click("确定")
        assertEquals("已清理下载临时文件和分享缓存，歌曲、作品及草稿均保留", model.notice)

        rule.onNodeWithText("关于拾音").performScrollTo()
        click("关于拾音")
        click("知道了")
        rule.onNodeWithText("关于拾音").assertIsDisplayed()
        rule.onNodeWithText("知道了").assertDoesNotExist()
    }

    @Test
    fun leavingTheForegroundEndsTheTakeAndKeepsTheEditorTitle() {
        model.open(model.songs.first())
        click("开始演唱")
        sing(1_500)
        // Moving to CREATED stops the activity, as leaving the foreground does, and the take is
        // expected to end in the editor.
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        model.settle()
        assertFalse(model.recording)
        assertEquals(Page.EDITOR, model.page)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        rule.onNodeWithText("作品名称").performTextReplacement("晨光 · 第一遍")
        // The activity is stopped again after the title edit, and the second model then finds the
        // draft with that title.
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)

        val restarted = fresh.launch()
        assertTrue(restarted.hasDraft)
        restarted.resumeDraft()
        restarted.settle()
        assertEquals("晨光 · 第一遍", restarted.workTitle)
    }
}
