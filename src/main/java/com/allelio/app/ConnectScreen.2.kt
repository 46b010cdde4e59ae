package com.allelio.app

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DirectionsCar
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.unit.dp

/* ---------- HÉROE RADAR ---------- */
@Composable
private fun Radar(active: Boolean, failed: Boolean) {
    val accent = LocalAccent.current
    val t = rememberInfiniteTransition(label = "radar")
    // Linear easing keeps the sweep speed constant at one turn per 2400 ms. Restarting at 0 shows
    // no jump because 360° equals 0°.
    val angle by t.animateFloat(0f, 360f,
        infiniteRepeatable(tween(2400, easing = LinearEasing)), label = "angle")
    // Reverse mode takes 1200 ms each way, so one pulse lasts 2400 ms, the same as one sweep turn.
    val pulse by t.animateFloat(0.92f, 1f,
        infiniteRepeatable(animation = tween(1200), repeatMode = RepeatMode.Reverse), label = "pulse")
    // failed overrides the accent colour whether or not active.
    val color = if (failed) Pal.warn else accent.tint

    // max is half the smaller side, 85dp here, so the rings sit at about 28, 57 and 85dp.
    Box(Modifier.size(170.dp), contentAlignment = Alignment.Center) {
        // Anillos + barrido
        Canvas(Modifier.fillMaxSize(), onDraw = {
            val c = center; val max = size.minDimension / 2f
            for (i in 1..3) drawCircle(color.copy(alpha = 0.10f + i * 0.05f), max * i / 3f, c, style = Stroke(1.dp.toPx()))
            drawLine(color.copy(alpha = 0.14f), Offset(c.x - max, c.y), Offset(c.x + max, c.y), strokeWidth = 1.dp.toPx())
            drawLine(color.copy(alpha = 0.14f), Offset(c.x, c.y - max), Offset(c.x, c.y + max), strokeWidth = 1.dp.toPx())
            if (active) rotate(angle, c) {
                // The wedge spans 64° from the sweep line's 0°, and both rotate together by angle,
                // so they stay aligned.
                drawArc(color.copy(alpha = 0.45f), 0f, 64f, true, topLeft = Offset(c.x - max, c.y - max), size = Size(max*2, max*2))
                drawLine(color, c, Offset(c.x + max, c.y), strokeWidth = 2.dp.toPx())
            }
        })
        // The core pulses only while active and otherwise stays at 86dp. A pulse of 0.92 to 1
        // gives about 79dp to 86dp.
        val coreScale = if (active) pulse else 1f
        Box(Modifier.size((86 * coreScale).dp)
            .shadow(24.dp, CircleShape, ambientColor = color, spotColor = color)
            .clip(CircleShape)
            .background(Brush.radialGradient(listOf(Color(0xFF2A3E63), Pal.surface)))
            .border(1.dp, color.copy(alpha = 0.5f), CircleShape),
            contentAlignment = Alignment.Center) {
            Icon(Icons.Rounded.DirectionsCar, null, Modifier.size(44.dp), tint = accent.soft)
        }
    }
}
