@file:JvmName("LyricsKt")

package com.telrinor.karaoke.core

fun formatTime(milliseconds: Long): String {
    // Negatives show 00:00, 75_000 gives "01:15", and minutes never wrap into hours.
    val seconds = milliseconds.coerceAtLeast(0) / 1_000
    return "%02d:%02d".format(seconds / 60, seconds % 60)
}
