/*
 * Contract that lists songs and resolves a song's backing-track file, or null.
 */
package com.telrinor.karaoke.data

import java.io.File

interface SongCatalog {
    fun songs(): List<Song>
    fun backing(song: Song): File?
}
