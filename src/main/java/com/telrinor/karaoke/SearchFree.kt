/*
 * Searches the free catalog with a keyword built from the query and genre, at the current offset.
 */
package com.telrinor.karaoke

import com.telrinor.karaoke.data.FreePage

suspend fun StudioModel.searchFree(query: String, genre: String): FreePage {
    // Blank parts are dropped, so "rock" with a blank genre gives "rock", and two blanks give an
    // empty keyword.
    val keyword = listOf(query, genre).filter { it.isNotBlank() }.joinToString(" ")
    return freeCatalog.search(keyword, freeOffset)
}
