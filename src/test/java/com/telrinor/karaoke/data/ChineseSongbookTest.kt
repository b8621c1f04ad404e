/*
 * Checks that ChineseSongbook.search returns only songbook ids, in order, for padded, matching,
 * unmatched and empty queries.
 */
package com.telrinor.karaoke.data

import org.junit.Assert.assertEquals
import org.junit.Test

class ChineseSongbookTest {
    @Test
    fun searchFindsSongbookEntriesByTitleArtistOrLyrics() {
        // Its title contains the first query, yet no result expects its id.
        val demo = Song("demo-x", "纸飞机练习", "拾音原创", 40_000, 0, false)
        val songs = listOf(demo) + ChineseSongbook.songs
        fun ids(query: String) = ChineseSongbook.search(songs, query).map { it.id }
        assertEquals(listOf("original-zh-2"), ids(" 纸飞机 "))
        assertEquals(listOf("original-zh-3"), ids("彩虹"))
        assertEquals(listOf("original-zh-1", "original-zh-6"), ids("民谣"))
        assertEquals(emptyList<String>(), ids("摇滚"))
        // An empty query expects every songbook entry in list order, without the demo.
        assertEquals(ChineseSongbook.songs.map { it.id }, ids(""))
    }
}
