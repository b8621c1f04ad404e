/*
 * Draws a white Material navigation bar with items for Home, Works and Profile. An item is
 * selected when model.page equals its page, and a tap passes that page to model.navigate. Pages
 * such as DETAIL or STUDIO highlight no item.
 */
package com.telrinor.karaoke.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.telrinor.karaoke.Page
import com.telrinor.karaoke.StudioModel

/** 三个主页面之间的底部导航。 */
@Composable
internal fun BottomBar(model: StudioModel) {
    NavigationBar(containerColor = Color.White) {
        listOf(
            Triple(Page.HOME, "首页", Icons.Filled.Home),
            Triple(Page.WORKS, "作品", Icons.Filled.PlayArrow),
            Triple(Page.PROFILE, "我的", Icons.Filled.Person),
        ).forEach { (page, label, icon) ->
            NavigationBarItem(
                selected = model.page == page,
                onClick = { model.navigate(page) },
                icon = { Icon(icon, null) },
                label = { Text(label) },
            )
        }
    }
}
