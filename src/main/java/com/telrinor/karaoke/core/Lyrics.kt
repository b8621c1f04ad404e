/*
 * Turns LRC-style lyric text into LyricLine entries sorted by time and shifted by any offset tag.
 * activeIndex depends on that order, and formatTime renders mm:ss.
 */
package com.telrinor.karaoke.core

object Lyrics {
    private val timestamp = Regex("""\[(\d{1,3}):(\d{2})(?:[.:](\d{1,3}))?]""")
    private val offset = Regex("""\[offset:([+-]?\d+)]""", RegexOption.IGNORE_CASE)

    fun parse(source: String): List<LyricLine> {
        val offsetMs = offset.find(source)?.groupValues?.get(1)?.toLongOrNull() ?: 0
        return source.lineSequence().flatMap { line ->
            val tags = timestamp.findAll(line).toList()
            // The text is whatever follows the last tag, so "[00:12][01:30]Hi" yields two entries
            // that share "Hi".
            val text = line.substring(tags.lastOrNull()?.range?.last?.plus(1) ?: line.length).trim()
            tags.mapNotNull { tag ->
                val seconds = tag.groupValues[2].toLong()
                if (seconds >= 60 || text.isEmpty()) return@mapNotNull null
                // Fractions are right-padded and read as milliseconds: ".5" becomes 500 and ".12"
                // becomes 120.
                val fraction = tag.groupValues[3].padEnd(3, '0').toLongOrNull() ?: 0
                val minutes = tag.groupValues[1].toLong()
                LyricLine((minutes * 60_000 + seconds * 1_000 + fraction + offsetMs).coerceAtLeast(0), text)
            }
        }.sortedBy { it.timeMs }.toList()
    }

    /**
     * Returns -1 when timeMs is earlier than the first line.
     */
    fun activeIndex(lines: List<LyricLine>, timeMs: Long): Int = lines.indexOfLast { it.timeMs <= timeMs }
}

fun formatTime(milliseconds: Long): String {
    val seconds = milliseconds.coerceAtLeast(0) / 1_000
    return "%02d:%02d".format(seconds / 60, seconds % 60)
}
