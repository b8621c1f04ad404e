/*
 * Builds the free library screen as one scrolling list that mixes songbook entries filtered by the
 * current query with online search results held in StudioModel, followed by two dialogs. The list
 * reads the model's loading, error, paging and search flags on each recomposition, and calls
 * searchFree, navigate and downloadFree when the user taps. Track rows never start a download or
 * show an attribution themselves. They put the track or the text into local state, and a non-null
 * value there is what shows the matching dialog.
 */
package com.telrinor.karaoke.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telrinor.karaoke.Page
import com.telrinor.karaoke.StudioModel
import com.telrinor.karaoke.data.ChineseSongbook
import com.telrinor.karaoke.data.FreeTrack

/** 免费曲库页面：搜索在线歌曲并下载导入。 */
@Composable
fun FreeLibraryScreen(model: StudioModel) {
    // Holds the track waiting for confirmation. A non-null value shows the download dialog below,
    // and the dismiss, cancel and confirm paths of that dialog all set it back to null.
    val pendingDownload = remember { mutableStateOf<FreeTrack?>(null) }
    // Holds the attribution text picked from a track row. A non-null value shows AttributionDialog
    // until its dismiss callback clears it.
    val pendingAttribution = remember { mutableStateOf<String?>(null) }
    val uriHandler = LocalUriHandler.current
    // This is recomputed on every recomposition from the model's songs and freeQuery, so the
    // songbook section follows the query without any separate state.
    val chineseSongs = ChineseSongbook.search(model.songs, model.freeQuery)

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { model.navigate(Page.HOME) }) {
                Icon(Icons.AutoMirrored.Outlined.ArrowBack, null)
            }
            Text("免费曲库", fontWeight = FontWeight.Bold, fontSize = 20.sp)
        }

        LazyColumn(
            contentPadding = PaddingValues(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            item { AppBannerTip(modifier = Modifier.heightIn(0.dp, 140.dp)) }
            item { FreeLibraryIntro(model) }

            item {
                ChineseSongsHeader(
                    songs = chineseSongs,
                    model = model,
                    modifier = Modifier.animateItem()
                )
            }
            // Keys must be unique within the LazyColumn, because Compose throws on duplicate keys.
            // They must also stay stable per entry so animateItem can follow rows as the list
            // changes; the same applies to freeTrackKey below.
            items(
                chineseSongs,
                key = { song -> chineseSongKey(song.id) }
            ) { song ->
                ChineseSongItem(
                    song = song,
                    model = model,
                    modifier = Modifier.animateItem()
                )
            }

            item { Spacer(Modifier.height(4.dp)) }

            item {
                Text("搜索建议", fontWeight = FontWeight.Medium, modifier = Modifier.animateItem())
            }

            // 加载状态
            if (model.freeLoading) item { CircularProgressIndicator(Modifier.padding(8.dp), strokeWidth = 2.dp) }

            // The retry row is present only while freeError is non-null, so it disappears as soon
            // as the model clears the error.
            model.freeError?.let { err ->
                item {
                    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.animateItem()) {
                        Text("加载失败：$err", color = MaterialTheme.colorScheme.error)
                        // more = false restarts the search instead of appending to the tracks
                        // already shown.
                        TextButton(onClick = { model.searchFree(more = false) }) { Text("重试") }
                    }
                }
            }
            // freeLocalOnly is checked first, so when both flags are true only the built-in hint
            // appears. When neither is true, no hint is shown.
            if (model.freeLocalOnly) {
                item {
                    Text(
                        "当前只显示内置推荐歌。可以点「搜索」或输入关键词查找更多在线 R18 搜索建议内的数据；歌曲仍来自合规来源或你自己的音源。",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 13.sp,
                        modifier = Modifier.animateItem()
                    )
                }
            } else if (model.freeSearched) {
                item {
                    Text(
                        "在线结果（R18 搜索建议内 · 可直接搜索随时找最新数据）",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 13.sp,
                        modifier = Modifier.animateItem()
                    )
                }
            }

            // 免费曲目列表
            items(
                model.freeTracks,
                key = { track -> freeTrackKey(track) }
            ) { t ->
                FreeTrackItem(
                    track = t,
                    model = model,
                    onShowAttribution = { pendingAttribution.value = it },
                    uriHandler = uriHandler,
                    onRequestDownload = { pendingDownload.value = it },
                    modifier = Modifier.animateItem()
                )
            }

            // 加载更多
            if (model.freeHasMore && !model.freeLoading) item {
                // more = true asks for the next page. The button is hidden while loading, so it
                // cannot start a second request for the same page.
                OutlinedButton(onClick = { model.searchFree(more = true) }, modifier = Modifier.animateItem()) { Text("加载更多") }
            }
            // This adds room after the last row, on top of the 20 dp content padding.
            item { Spacer(Modifier.height(24.dp)) }
        }
    }

    // The dialog is drawn outside the Column, so it overlays the list instead of taking a row in
    // it. Confirming clears the pending track before calling downloadFree, so the dialog does not
    // stay open for the same track.
    pendingDownload.value?.let { track ->
        AlertDialog(
            onDismissRequest = { pendingDownload.value = null },
            title = { Text("下载并导入歌曲") },
            text = {
                Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                    // The size in MB is bytes divided by 1048576 (1024 × 1024), shown with one
                    // decimal. For example, 5,500,000 bytes gives 5.245…, which prints as 5.2.
                    // format uses the default locale, so the decimal separator may be a comma.
                    Text(
                        "${track.title}\n" +
                            "作者：${track.artist}\n" +
                            "许可：${track.licenseLabel}\n" +
                            "下载约 ${"%.1f".format(track.bytes / 1048576.0)} MB，转换为 WAV 会占用更多空间。\n\n" +
                            "源站说明该素材允许按 CC BY 条件使用；下载前会重新核验许可。源站标签不保证完全无人声，试听后再决定是否用于练唱。\n\n" +
                            "作品必须保留作者、来源和许可链接，修改须注明；发布时请复制署名到描述。不会收费，但可能消耗运营商流量。"
                    )
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    pendingDownload.value = null
                    model.downloadFree(track)
                }) { Text("下载") }
            },
            dismissButton = { TextButton(onClick = { pendingDownload.value = null }) { Text("取消") } }
        )
    }
    // A track row opens this through onShowAttribution. Because the state holds a single string,
    // only one attribution dialog can be open at a time.
    pendingAttribution.value?.let { text ->
        AttributionDialog(text = text, dismiss = { pendingAttribution.value = null })
    }
}

/**
 * Shows the attribution text in an area capped at 360 dp that scrolls when longer, and copies it
 * to the clipboard as plain text. dismiss runs on an outside tap or the close button, and the
 * caller decides whether that hides the dialog.
 */
@Composable
fun AttributionDialog(text: String, dismiss: () -> Unit) {
    val clipboard = LocalClipboardManager.current
    // This flag lives only while the dialog is composed. Since the screen drops the dialog when
    // its state is cleared, each new opening shows the copy label again; copying twice rewrites
    // the clipboard and keeps the copied label.
    var copied by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = dismiss,
        title = { Text("作者与许可") },
        text = {
            Text(
                text,
                modifier = Modifier
                    .heightIn(max = 360.dp)
                    .verticalScroll(rememberScrollState()),
                fontSize = 12.sp,
                lineHeight = 20.sp
            )
        },
        confirmButton = {
            TextButton(onClick = {
                clipboard.setText(AnnotatedString(text))
                copied = true
            }) { Text(if (copied) "已复制" else "复制署名") }
        },
        dismissButton = { TextButton(onClick = dismiss) { Text("关闭") } }
    )
}
