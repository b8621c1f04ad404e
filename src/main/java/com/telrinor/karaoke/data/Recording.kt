/*
 * One saved recording, whose id names its WAV in Library's works folder.
 */
package com.telrinor.karaoke.data

data class Recording(
    val id: String,
    val title: String,
    val songId: String,
    val durationMs: Long,
    val createdAt: Long,
    /** 免费伴奏的归属信息；默认为空。 */
    val attribution: String = "",
    /** 评分摘要；默认为空。 */
    val scoreSummary: String = "",
)
