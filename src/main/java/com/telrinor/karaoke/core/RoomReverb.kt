/*
 * Adds reverb to a stream of samples, one process call per sample in order, since the delay lines,
 * cursors and damping state carry over between calls. Each comb line's output is low-pass smoothed
 * before it is fed back.
 */
package com.telrinor.karaoke.core

class RoomReverb(room: Float) {
    private val buffers = listOf(1557, 1617, 1491, 1422).map { FloatArray(it) }
    private val cursors = IntArray(4); private val damped = FloatArray(4); private val allpass = FloatArray(225); private var allpassCursor = 0
    /**
     * room 0 gives feedback 0.5 and room 1 gives 0.75; values outside are clamped first.
     */
    private val feedback = room.coerceIn(0f, 1f) * 0.25f + 0.5f
    // Four damped comb filters summed, followed by one allpass stage.
    fun process(input: Float): Float {
        var combed = 0f
        for (i in buffers.indices) {
            val buffer = buffers[i]; val old = buffer[cursors[i]]; damped[i] = old * 0.7f + damped[i] * 0.3f
            buffer[cursors[i]] = input * 0.3f + damped[i] * feedback; cursors[i] = (cursors[i] + 1) % buffer.size; combed += old * 0.25f
        }
        val buffered = allpass[allpassCursor]; val output = buffered - combed; allpass[allpassCursor] = buffered * 0.5f + combed; allpassCursor = (allpassCursor + 1) % allpass.size
        return output
    }
}
