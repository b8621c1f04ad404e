/*
 * Describes one free CC BY backing track and builds the license label and multi-line attribution
 * text that Library stores with a downloaded song.
 */
package com.telrinor.karaoke.data

/** 一首可免费演唱的伴奏（CC BY）。 */
data class FreeTrack(
    val id: String,
    val title: String,
    val artist: String,
    val contributors: String,
    val durationMs: Long,
    val sourceUrl: String,
    val licenseUrl: String,
    val audioUrl: String,
    val bytes: Long,
    val description: String,
) {
    /**
     * Takes the last path segment of the license URL after trailing slashes are trimmed, so a
     * value ending in /by/4.0/ yields CC BY 4.0.
     */
    val licenseLabel: String get() = "CC BY " + licenseUrl.trimEnd('/').substringAfterLast('/')

    /** 归属信息块。 */
    val attribution: String
        get() = buildString {
            append("曲目：").append(title).appendLine()
            append("作者：").append(artist).appendLine()
            // The contributors line is left out when the field is blank.
            if (contributors.isNotBlank()) append("贡献者：").append(contributors).appendLine()
            append("来源：").append(sourceUrl).appendLine()
            append("许可：").append(licenseLabel).append(" (").append(licenseUrl).append(")").appendLine()
            append("资源类型：源站标注 instrumental 的音乐素材，无同步歌词；非官方歌曲伴奏。").appendLine()
            append("源站说明：").appendLine().append(description).appendLine()
            append("署名请随音频一同保留；作者不为本应用或录唱作品背书。")
        }
}
