/*
 * One page of free tracks plus the offset and flag for continuing.
 */
package com.telrinor.karaoke.data

data class FreePage(val tracks: List<FreeTrack>, val nextOffset: Int, val hasMore: Boolean)
