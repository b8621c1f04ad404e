/*
 * Launches the main activity under Robolectric with native graphics and checks that the home
 * screen lists every built-in song in order. The fresh-application rule wraps the activity rule,
 * so it applies before the activity starts. After the model settles, the test draws the window
 * into a bitmap saved as target/home.png, then scrolls the list to each title to prove its row is
 * composed.
 */
package com.telrinor.karaoke

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode
import com.telrinor.karaoke.data.ChineseSongbook
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The README's start: MainActivity under Robolectric, the home screen up and saved to target/home.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    @get:Rule(order = 0)
    val fresh = FreshApplication()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun homeListsTheBuiltInSongs() {
        val model = rule.activity.studioModel()
        model.settle()
        rule.waitForIdle()
        // The expected order is the three practice songs first, then the songbook in its own
        // order. assertEquals compares the whole list, so a missing, extra or reordered song fails
        // the test.
        val titles = listOf("晨光练习曲", "晚风练习曲", "晴空练习曲") + ChineseSongbook.songs.map { it.title }
        assertEquals(titles, model.songs.map { it.title })
        val view = rule.activity.window.decorView
        // The bitmap matches the decor view's laid-out size, and the PNG is written to target/
        // relative to the working directory.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/home.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The list only composes rows near the viewport, so each title is scrolled into view
        // through the node that has a vertical scroll range before it is checked.
        titles.forEach { title ->
            rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)).performScrollToNode(hasText(title))
            rule.onNodeWithText(title).assertExists()
        }
    }
}
