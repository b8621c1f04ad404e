/*
 * A timed note whose frequency comes from MIDI, with note 69 at 440 Hz.
 */
package com.telrinor.karaoke.core

import kotlin.math.pow

data class ReferenceNote(val startMs: Long, val endMs: Long, val midi: Int) { val frequency: Float get() = (440 * 2.0.pow((midi - 69) / 12.0)).toFloat() }
