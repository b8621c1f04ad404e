/*
 * Holds one set of vocal, backing and effect levels plus a timing shift, each with a default.
 */
package com.telrinor.karaoke.core

data class MixSettings(
    val vocal: Float = 1.0f,
    val backing: Float = 0.65f,
    val echo: Float = 0.08f,
    val advanceMs: Int = 0,
    val tune: Float = 0f,
    val reverb: Float = 0f,
    val room: Float = 0.4f
)
