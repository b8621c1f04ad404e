/*
 * Holds eight built-in practice songs as Song values with LRC lyrics timed every four seconds over
 * 32 seconds. search filters a caller-supplied song list down to the songbook entries that match a
 * query. The id set is derived from songs once, so search recognises entries by id even when the
 * caller's copies carry changed fields.
 */
package com.telrinor.karaoke.data

/**
 * 内置原创练唱曲：歌词为本应用原创，伴奏由 WaveAudio.synthesizeSong 按序号合成（32 秒）。
 * Ids run from original-zh-1; Library turns the number into the melody variation.
 */
object ChineseSongbook {
    /**
     * Every entry goes through song(), so the id pattern, artist prefix, duration and the false
     * flag are the same for all; the colour is an ARGB Long.
     */
    val songs: List<Song> = listOf(
        song(1, "小城的早晨", "民谣小调", 0xFFE5A46E, """
            [00:00.00]小城的早晨 · 原创练唱
            [00:04.00]窗外的自行车铃声响
            [00:08.00]豆浆的热气飘过小巷
            [00:12.00]我把昨天的烦恼收好
            [00:16.00]换上今天的新衣裳
            [00:20.00]啦啦啦，阳光正好
            [00:24.00]啦啦啦，慢慢地唱
            [00:28.00]早安，小城
        """),
        song(2, "纸飞机", "轻快流行", 0xFF8FB3D9, """
            [00:00.00]纸飞机 · 原创练唱
            [00:04.00]折一只小小纸飞机
            [00:08.00]写上想说的那句话
            [00:12.00]风会把它带去哪里
            [00:16.00]也许落在你的窗下
            [00:20.00]飞呀飞，越过屋顶
            [00:24.00]飞呀飞，不怕远行
            [00:28.00]我的心愿跟着飞
        """),
        song(3, "雨后的操场", "校园回忆", 0xFF7FB89A, """
            [00:00.00]雨后的操场 · 原创练唱
            [00:04.00]跑道上积着小水洼
            [00:08.00]映出一片干净的天
            [00:12.00]我们踩着水花奔跑
            [00:16.00]笑声比雷声还要远
            [00:20.00]雨停了，彩虹出来
            [00:24.00]把青春画成一条线
            [00:28.00]记得那天的晴天
        """),
        song(4, "月光信箱", "抒情慢歌", 0xFF9C8CC9, """
            [00:00.00]月光信箱 · 原创练唱
            [00:04.00]把思念装进信封里
            [00:08.00]投进月光做的信箱
            [00:12.00]邮差是一阵晚风
            [00:16.00]轻轻敲响你的门窗
            [00:20.00]晚安，远方的人
            [00:24.00]愿你梦里也有光
            [00:28.00]月亮替我说晚安
        """),
        song(5, "向日葵", "温暖合唱", 0xFFE8C15A, """
            [00:00.00]向日葵 · 原创练唱
            [00:04.00]我是一朵向日葵
            [00:08.00]每天追着太阳走
            [00:12.00]就算乌云来敲门
            [00:16.00]也把笑脸留在枝头
            [00:20.00]抬起头，向着光
            [00:24.00]唱给每一个清晨
            [00:28.00]明天依旧灿烂
        """),
        song(6, "海边的风", "清新民谣", 0xFF6FB1C2, """
            [00:00.00]海边的风 · 原创练唱
            [00:04.00]海边的风吹过沙滩
            [00:08.00]贝壳在脚边轻轻唱
            [00:12.00]浪花一遍一遍地来
            [00:16.00]带走写在沙上的名字
            [00:20.00]吹吧风，吹向远方
            [00:24.00]把歌声送到海那边
            [00:28.00]潮水会记得
        """),
        song(7, "慢慢走", "舒缓练声", 0xFFC98F8A, """
            [00:00.00]慢慢走 · 原创练唱
            [00:04.00]不用着急赶路
            [00:08.00]慢慢走，也能看见风景
            [00:12.00]深呼吸，把声音放松
            [00:16.00]一步一步往前走
            [00:20.00]路边的花开了又开
            [00:24.00]我的歌也慢慢长大
            [00:28.00]慢慢走，别回头
        """),
        song(8, "星星的灯", "童谣小品", 0xFF8E9BC4, """
            [00:00.00]星星的灯 · 原创练唱
            [00:04.00]夜空挂满小小的灯
            [00:08.00]一闪一闪数不清
            [00:12.00]哪一盏是为我点亮
            [00:16.00]照着回家的小路
            [00:20.00]星星呀，请你听
            [00:24.00]我把今天唱给你
            [00:28.00]晚安，星星的灯
        """),
    )

    /**
     * Must stay below songs: object properties initialise top to bottom, so declaring it earlier
     * would map over a list that is not yet set.
     */
    private val ids = songs.map { it.id }.toSet()

    /**
     * The songbook's entries among songs (the current list, so favourites and imported lyrics
     * show) whose title, artist or lyrics contain the trimmed query, ignoring case.
     */
    fun search(songs: List<Song>, query: String): List<Song> {
        // A blank or whitespace-only query matches every songbook entry present in songs, kept in
        // songs' order; songs not from the songbook are dropped whatever the query.
        val text = query.trim()
        return songs.filter { song ->
            song.id in ids && (text.isEmpty() || listOf(song.title, song.artist, song.lyrics).any { it.contains(text, ignoreCase = true) })
        }
    }

    /**
     * trimIndent strips the raw string's shared indentation and its blank first and last lines, so
     * each lyric line starts with its time tag; number 3 becomes id original-zh-3.
     */
    private fun song(number: Int, title: String, style: String, color: Long, lyrics: String) =
        Song("original-zh-$number", title, "拾音原创 · $style", 32_000L, color, false, lyrics = lyrics.trimIndent())
}
