/*
 * Immutable song record holding metadata, lyrics, source and licensing fields, where optional
 * fields default to false, empty strings or zero.
 */
package com.telrinor.karaoke.data

data class Song(val id: String, val title: String, val artist: String, val durationMs: Long, val color: Long, val local: Boolean, val favorite: Boolean = false, val lyrics: String = "", val sourceId: String = "", val sourceUrl: String = "", val licenseUrl: String = "", val attribution: String = "", val verifiedAt: Long = 0, val pitchReference: String = "")
