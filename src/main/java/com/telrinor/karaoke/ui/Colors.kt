package com.telrinor.karaoke.ui

import androidx.compose.ui.graphics.Color

/** 主文字色。 */
val Ink = Color(0xFF2F2A38)

/** 次要文字色。 */
val Muted = Color(0xFF7D7588)

/** 强调色。 */
val Coral = Color(0xFFE4706A)
