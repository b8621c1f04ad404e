/*
 * Builds the home screen as one lazy list whose rows come in a fixed order: header items, an
 * optional draft reminder, a row of shortcut chips, search, category chips, then the songs that
 * pass the current query and category, or an empty state when none do. Filtering runs again on
 * every recomposition from model.query, model.category and model.songs, so a change to any of them
 * reshapes the list. Song cards and chips call back into StudioModel or into the import and info
 * callbacks the caller passes in.
 */
package com.telrinor.karaoke.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telrinor.karaoke.StudioModel
import com.telrinor.karaoke.core.formatTime
import com.telrinor.karaoke.data.Song

/** 首页的歌曲分类。 */
private val categories = listOf("全部", "收藏", "原创", "本地")

/** 首页：问候、搜索、分类和歌曲列表。 */
@Composable
internal fun Home(model: StudioModel, importAction: () -> Unit, infoAction: () -> Unit) {
    // Spaces at either end are dropped before matching, so a query of "  piano " searches for
    // "piano". A query of only spaces counts as empty and matches every song.
    val text = model.query.trim()
    // A song is kept when the query is empty or appears, ignoring case, in its title or artist,
    // and it also fits the category. 收藏 keeps favourites, 原创 keeps songs that are not local, 本地
    // keeps local ones, and 全部 or any other value keeps all. For example, "piano" under 本地 keeps a
    // local song titled "Piano Etude" but drops a non-local one.
    val shown = model.songs.filter { song ->
        (text.isEmpty() || song.title.contains(text, true) || song.artist.contains(text, true)) &&
            when (model.category) {
                "收藏" -> song.favorite
                "原创" -> !song.local
                "本地" -> song.local
                else -> true
            }
    }
    LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        item { with(HomeHeaderItem(model)) { invoke() } }
        item { with(HomeItemContent(model)) { Content() } }
        // The draft row appears only while model.hasDraft is true, and its button resumes the
        // draft through the model.
        if (model.hasDraft) item {
            Row(Modifier.padding(horizontal = 24.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("有一段未完成的录音草稿", Modifier.weight(1f), color = Muted, fontSize = 13.sp)
                TextButton(model::resumeDraft) { Text("继续编辑") }
            }
        }
        // The chips scroll sideways in their own LazyRow, with 24 dp of content padding so the
        // first and last chip line up with the rest of the page.
        item {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp), contentPadding = PaddingValues(horizontal = 24.dp)) {
                item { AssistChip(model::showFreeCatalog, { Text("免费曲库") }) }
                item { AssistChip(model::openTraining, { Text("评分练习") }) }
                item { AssistChip(HomeWorksNavigation(model), { Text("我的作品") }) }
                item { AssistChip(importAction, { Text("导入音频") }) }
                item { AssistChip(infoAction, { Text("关于") }) }
            }
        }
        homeSearchItem(model)
        item {
            // There is one chip per fixed category. A chip shows as selected when its name equals
            // model.category, and tapping it writes that name back, which changes the filter above
            // on the next recomposition.
            Row(Modifier.padding(horizontal = 24.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                categories.forEach { name ->
                    FilterChip(model.category == name, { model.category = name }, { Text(name) })
                }
            }
        }
        // Songs are keyed by id so rows keep their identity when the filtered list changes, which
        // means ids must be unique within the shown list.
        items(shown, key = { it.id }) { song -> SongRow(model, song) }
        // The empty state follows the category chips whenever nothing passes the filter, whether
        // because of the query, the category or an empty library.
        if (shown.isEmpty()) item { with(HomeEmptyStateItem(model, importAction)) { invoke() } }
    }
}

/**
 * Draws one song as a tappable card tinted with the song's own colour at 18% opacity. Tapping the
 * card opens the song through the model, and the heart button calls model.favorite. The heart is
 * filled in Coral with 取消收藏 as its description when the song is a favourite, otherwise outlined in
 * Muted with 收藏.
 */
@Composable
private fun SongRow(model: StudioModel, song: Song) {
    Card(
        Modifier.padding(horizontal = 24.dp).fillMaxWidth().clickable { model.open(song) },
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = Color(song.color).copy(alpha = 0.18f)),
    ) {
        Row(Modifier.padding(start = 18.dp, top = 12.dp, bottom = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(song.title, color = Ink, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Text("${song.artist} · ${formatTime(song.durationMs)}", color = Muted, fontSize = 11.sp)
            }
            IconButton({ model.favorite(song) }) {
                if (song.favorite) Icon(Icons.Filled.Favorite, "取消收藏", tint = Coral)
                else Icon(Icons.Outlined.FavoriteBorder, "收藏", tint = Muted)
            }
        }
    }
}
