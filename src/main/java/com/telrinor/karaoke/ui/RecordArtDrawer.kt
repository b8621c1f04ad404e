/*
 * Paints the record artwork into whatever draw scope it receives. Every element is sized from the
 * smaller side, so the disc stays round and fits inside the bounds.
 */
package com.telrinor.karaoke.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

// Draws a record: dark disc, groove rings, two-tone label, spindle hole and a light sheen arc.
internal class RecordArtDrawer : (DrawScope) -> Unit {
    override fun invoke(drawScope: DrawScope) {
        with(drawScope) {
                    // Circles are centred on the scope by default. With a 200 px square the radius
                    // is 100, so the groove rings sit at 92, 81, 70 and 59 px.
                    val radius = size.minDimension / 2f
                    drawCircle(Color(0xFF393541), radius = radius)
                    listOf(0.92f, 0.81f, 0.70f, 0.59f).forEach { ratio ->
                        drawCircle(
                            color = Color.White.copy(alpha = 0.10f),
                            radius = radius * ratio,
                            style = Stroke(width = 1.2.dp.toPx())
                        )
                    }
                    // Label layers are drawn from outside in, so each one overdraws the last: a
                    // 37% band, then a 31% face, then a 5.5% hole in the disc colour.
                    drawCircle(Color(0xFFE99490), radius = radius * 0.37f)
                    drawCircle(Color(0xFFF7D6C7), radius = radius * 0.31f)
                    drawCircle(Color(0xFF393541), radius = radius * 0.055f)
                    // The arc uses the full draw size as its oval, with a stroke 38% of the radius
                    // wide. It sweeps from 215° to 275°, measured clockwise from the right, which
                    // places it in the upper-left quadrant.
                    drawArc(
                        color = Color.White.copy(alpha = 0.08f),
                        startAngle = 215f,
                        sweepAngle = 60f,
                        useCenter = false,
                        style = Stroke(width = radius * 0.38f)
                    )
        }
    }
}
