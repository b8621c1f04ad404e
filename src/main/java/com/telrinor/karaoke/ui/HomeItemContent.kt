/*
 * Draws the home screen's top card inside a lazy list: a rounded gradient panel with record
 * artwork pushed partly past its right edge, a two-line greeting, and a pill-shaped button to
 * start singing. The StudioModel passed in decides whether the button is enabled, through its song
 * list, and is also the argument from which openFirstSong builds the click handler.
 */
package com.telrinor.karaoke.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telrinor.karaoke.R
import com.telrinor.karaoke.StudioModel

class HomeItemContent(private val model: StudioModel) {
@Composable
    fun LazyItemScope.Content() {
        // Order matters here: padding comes first so the 24dp side margin stays outside the card,
        // and clip comes before background so the gradient and every child are cut to the 26dp
        // corners. The card can grow taller than 224dp if its content needs it. With no start or
        // end given, the gradient runs diagonally from top-left to bottom-right.
        val modifier = Modifier
            .padding(horizontal = 24.dp)
            .fillMaxWidth()
            .heightIn(min = 224.dp)
            .clip(RoundedCornerShape(26.dp))
            .background(
                Brush.linearGradient(
                    listOf(
                        Color(0xFFFBE1D8),
                        Color(0xFFF8C7C5),
                    )
                )
            )
        Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
            // Drawn before the Column, so the text lies on top of it. The artwork is centred
            // vertically at the right edge, then shifted 31dp right and 12dp down, so about 31dp
            // of its 174dp width falls outside the card and is hidden by the clip.
            RecordArt(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .offset(x = 31.dp, y = 12.dp)
                    .size(174.dp)
            )
            Column(modifier = Modifier.padding(22.dp)) {
                Text(
                    text = "把日常，唱成喜欢的模样",
                    color = Color(0xFF9D605E),
                    fontSize = 11.sp,
                )
                Spacer(modifier = Modifier.height(12.dp))
                // The explicit newline fixes where the line breaks; the 35sp line height adds
                // space between the two 26sp lines.
                Text(
                    text = "今天的主角\n是你的声音。",
                    color = Ink,
                    fontSize = 26.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 35.sp,
                )
                Spacer(modifier = Modifier.height(15.dp))
                // Disabled until at least one song is available
                Button(
                    onClick = openFirstSong(model),
                    enabled = model.songs.isNotEmpty(),
                    shape = RoundedCornerShape(50),
                    colors = ButtonDefaults.buttonColors(containerColor = Ink),
                    contentPadding = PaddingValues(horizontal = 18.dp, vertical = 9.dp),
                ) {
                    // The icon is decorative, so it has no content description; the label beside
                    // it names the action.
                    Icon(
                        painter = painterResource(id = R.drawable.ic_mic),
                        contentDescription = null,
                        modifier = Modifier.size(15.dp),
                        tint = Color.White,
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(
                        text = "立即开唱",
                        color = Color.White,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
    }
}
