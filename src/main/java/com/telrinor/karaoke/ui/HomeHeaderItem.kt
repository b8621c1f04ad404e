/*
 * Draws the home list's header row: a text column with a small, widely spaced caption above a
 * large title, and a white 44dp circular profile button at the far end. The button's click handler
 * is a ProfileClickAction built from the model, which is used for nothing else here.
 */
package com.telrinor.karaoke.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telrinor.karaoke.StudioModel

class HomeHeaderItem(
    private val model: StudioModel
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Row(
            Modifier
                .padding(horizontal = 24.dp, vertical = 0.dp)
                .padding(top = 22.dp)
                .fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // weight(1f) gives the text column all the width left after the 44dp button, which
            // keeps the button against the end edge.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text("TELRINOR · KARAOKE", color = Muted, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 3.sp)
                Spacer(Modifier.height(5.dp))
                Text("拾音", color = Ink, fontSize = 32.sp, fontWeight = FontWeight.ExtraBold)
            }
            Box(
                Modifier
                    .size(44.dp)
                    .clip(CircleShape)
                    .background(Color.White)
                    .clickable(onClick = ProfileClickAction(model)),
                Alignment.Center
            ) {
                // The content description is the only label screen readers get for this icon-only
                // button.
                Icon(Icons.Default.Person, contentDescription = "我的", modifier = Modifier.size(24.dp), tint = Ink)
            }
        }
    }
}
