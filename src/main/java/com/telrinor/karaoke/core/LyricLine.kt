/*
 * Holds one lyric text together with its time in milliseconds.
 */
package com.telrinor.karaoke.core

data class LyricLine(val timeMs: Long, val text: String)
