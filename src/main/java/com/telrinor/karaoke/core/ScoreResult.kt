/*
 * Holds the three percentage scores and observed time; summary formats them for display.
 */
package com.telrinor.karaoke.core

data class ScoreResult(val points: Int, val coverage: Int, val completion: Int, val observedMs: Long, val method: String = "音准练习 v1") { val summary: String get() = "$method：$points 分 · 有效人声 $coverage% · 完成度 $completion%\n基于未修音人声与标准音高逐帧比较；不是专业演唱评级，不评音色或情感。" }
