/*
 * Lays out the profile page as a scrolling column: a title, the app's local storage use, then
 * text-button entries for import, backup, restore, cache cleanup, draft handling and other pages.
 * Entries either call StudioModel directly or hand a short key to the caller's menu callback,
 * which decides what backup, restore, cache and draft do. The two draft entries appear only while
 * a draft exists.
 */
package com.telrinor.karaoke.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telrinor.karaoke.Page
import com.telrinor.karaoke.StudioModel

/** “我的”页面：存储、备份恢复、草稿和其他入口。 */
@Composable
internal fun Profile(model: StudioModel, importAction: () -> Unit, infoAction: () -> Unit, menu: (String) -> Unit) {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("我的", color = Ink, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        // storageBytes is divided by 1048576 and shown with one decimal, so 5,767,168 bytes reads
        // as 5.5 MB.
        Text("本机占用 ${"%.1f".format(model.storageBytes / 1048576.0)} MB", color = Muted, fontSize = 13.sp)
        HorizontalDivider(Modifier.padding(vertical = 8.dp))
        ProfileEntry("导入音频", importAction)
        // The keys "backup", "restore", "cache" and "draft" are the only values this page passes
        // to menu, so the caller must handle each of them.
        ProfileEntry("备份曲库与作品") { menu("backup") }
        ProfileEntry("从备份恢复") { menu("restore") }
        ProfileEntry("清理临时文件") { menu("cache") }
        // Resuming a draft goes straight to the model, while discarding goes through menu, which
        // leaves any confirmation to the caller.
        if (model.hasDraft) {
            ProfileEntry("恢复录音草稿", model::resumeDraft)
            ProfileEntry("放弃录音草稿") { menu("draft") }
        }
        HorizontalDivider(Modifier.padding(vertical = 8.dp))
        ProfileEntry("评分练习", model::openTraining)
        ProfileEntry("免费曲库", model::showFreeCatalog)
        ProfileEntry("社区") { model.navigate(Page.COMMUNITY) }
        ProfileEntry("关于拾音", infoAction)
    }
}

/**
 * Renders one entry as a full-width text button. The label also fills the width, so it sits at the
 * start edge instead of being centred by the button.
 */
@Composable
private fun ProfileEntry(label: String, action: () -> Unit) {
    TextButton(action, Modifier.fillMaxWidth()) { Text(label, Modifier.fillMaxWidth(), color = Ink, fontSize = 15.sp) }
}
