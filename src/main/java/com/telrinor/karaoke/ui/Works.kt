/*
 * Lists the saved works in a lazy column under a fixed heading, one white rounded card per work,
 * with the card's content and buttons built by WorkItemContent. The attribution, manage and export
 * callbacks come from the caller and are passed through unchanged. With no works, an empty state
 * offers a button back to the home page.
 */
package com.telrinor.karaoke.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telrinor.karaoke.Page
import com.telrinor.karaoke.StudioModel
import com.telrinor.karaoke.data.Recording

/** 作品页：本机保存的录唱作品。 */
@Composable
internal fun Works(
    model: StudioModel,
    attribution: (String) -> Unit,
    manage: (Recording, String) -> Unit,
    export: (Recording) -> Unit,
) {
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(24.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        item { Text("我的作品", color = Ink, fontSize = 26.sp, fontWeight = FontWeight.Bold) }
        // Works are keyed by id so cards keep their state when works are added, removed or
        // renamed, which means ids must be unique.
        items(model.works, key = { it.id }) { work ->
            Card(Modifier.fillMaxWidth(), RoundedCornerShape(22.dp), CardDefaults.cardColors(containerColor = Color.White)) {
                WorkItemContent(work, attribution, model, export, manage)()
            }
        }
        // The heading stays above the empty state, so the list is never blank.
        if (model.works.isEmpty()) item {
            EmptyState("还没有作品", "选一首歌录唱，保存后会出现在这里。", "去选歌") { model.navigate(Page.HOME) }
        }
    }
}
