/*
 * Holds the shared Compose building blocks the screens use: a press-shrink click modifier,
 * buttons, cards, labels, status dots, progress bars, a gauge and small line charts. Colours come
 * from Pal and the accent from LocalAccent.current, so changes there restyle every piece. Each
 * clickable piece here gets its click and press animation from bouncy, placed after clip and
 * before padding. Sparkline and LineChart share the private drawSeries, which maps values between
 * a low and a high bound onto the canvas.
 */
package com.allelio.app

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shared UI kit: the small pieces every screen builds on.

/**
 * Clickable that shrinks a little while pressed. Put it after clip (so the click area is the
 * clipped shape) and before padding (so the padding is clickable too).
 */
fun Modifier.bouncy(role: Role? = null, onClick: () -> Unit): Modifier = composed {
    // The source is remembered across recompositions, so the pressed state collected from it
    // follows the same presses that the clickable below reports.
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    // The scale animates to 96% while pressed and back to full size on release, instead of
    // jumping.
    val scale by animateFloatAsState(if (pressed) 0.96f else 1f, label = "bouncy")
    // graphicsLayer scales only the drawing, so the layout size stays put and neighbouring items
    // do not move while pressed.
    Modifier
        .graphicsLayer { scaleX = scale; scaleY = scale }
        .clickable(source, LocalIndication.current, role = role, onClick = onClick)
}

/** Full-screen app background: a dark vertical gradient. */
fun Modifier.screenBackground(): Modifier = background(Brush.verticalGradient(listOf(Pal.bgTop, Pal.bg)))

/** Rounded button; Primary = accent gradient, Danger = red, Ghost = dark fill, Outline = accent border. */
@Composable
fun GlossButton(
    text: String,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    style: BtnStyle = BtnStyle.Primary,
    enabled: Boolean = true,
    height: Dp = 52.dp,
    onClick: () -> Unit,
) {
    val a = LocalAccent.current
    val shape = RoundedCornerShape(18.dp)
    // These are declared without initialisers; the exhaustive when below assigns each of them
    // exactly once for every style.
    val fill: Brush
    val fg: Color
    val line: Color?
    when (style) {
        BtnStyle.Primary -> { fill = Brush.verticalGradient(listOf(a.light, a.dark)); fg = Pal.onAccent; line = null }
        BtnStyle.Danger -> { fill = Brush.verticalGradient(listOf(Color(0xFFFF8A8A), Color(0xFFE5484D))); fg = Color.White; line = null }
        BtnStyle.Ghost -> { fill = SolidColor(Pal.surface3); fg = Pal.text; line = Pal.line }
        BtnStyle.Outline -> { fill = SolidColor(Color.Transparent); fg = a.tint; line = a.tint.copy(alpha = 0.6f) }
    }
    // Order matters here. Alpha dims everything after it, including the border. Clip comes before
    // background and border so both follow the rounded shape. bouncy comes before padding so the
    // whole pill is tappable. When disabled, no click modifier is attached at all, so taps do
    // nothing.
    Row(
        modifier.height(height).alpha(if (enabled) 1f else 0.45f).clip(shape).background(fill)
            .then(if (line != null) Modifier.border(1.dp, line, shape) else Modifier)
            .then(if (enabled) Modifier.bouncy(role = Role.Button, onClick = onClick) else Modifier)
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Without an icon the text is centred alone, with no leading gap.
        if (icon != null) {
            Icon(icon, null, Modifier.size(20.dp), tint = fg)
            Spacer(Modifier.width(8.dp))
        }
        // Long labels end in an ellipsis on one line rather than growing past the button's fixed
        // height.
        Text(text, color = fg, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** Rounded dark card with a content column; neon adds a coloured glow. */
@Composable
fun DarkCard(
    modifier: Modifier = Modifier,
    border: Color = Pal.line,
    gradient: Brush? = null,
    padding: Dp = 16.dp,
    neon: Color? = null,
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val shape = RoundedCornerShape(20.dp)
    // The shadow comes before clip, so the glow is drawn around the rounded shape instead of being
    // cut away by it. The click modifier is only attached when onClick is given, so plain cards
    // take no taps.
    Column(
        modifier
            .then(if (neon != null) Modifier.shadow(12.dp, shape, ambientColor = neon, spotColor = neon) else Modifier)
            .clip(shape)
            .background(gradient ?: Brush.verticalGradient(listOf(Pal.surface2, Pal.surface)))
            .border(1.dp, border, shape)
            .then(if (onClick != null) Modifier.bouncy(onClick = onClick) else Modifier)
            .padding(padding),
        content = content,
    )
}

/** Screen heading. */
@Composable
fun ScreenTitle(text: String, modifier: Modifier = Modifier) {
    Text(text, modifier, color = Pal.text, fontSize = 26.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1,
        overflow = TextOverflow.Ellipsis)
}

/** Small upper-case label above a group. */
@Composable
fun SectionLabel(text: String, modifier: Modifier = Modifier) {
    // The padding is appended to the caller's modifier, so anything passed in is kept and the
    // label is still inset 4 dp.
    Text(text.uppercase(), modifier.padding(start = 4.dp), color = Pal.faint, fontSize = 12.sp,
        fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
}

/** Filter pill; the selected one is accent tinted. */
@Composable
fun Chip(text: String, selected: Boolean, onClick: () -> Unit) {
    val a = LocalAccent.current
    // The Int argument is a percentage, so 50 makes both ends fully round at any text height.
    val shape = RoundedCornerShape(50)
    Text(
        text,
        Modifier.clip(shape)
            .background(if (selected) a.tint.copy(alpha = 0.15f) else Pal.surface3)
            .border(1.dp, if (selected) a.tint.copy(alpha = 0.5f) else Pal.line, shape)
            .bouncy(role = Role.Tab, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        color = if (selected) a.tint else Pal.muted, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1,
    )
}

/** Small filled circle, optionally glowing and/or pulsing. */
@Composable
fun Dot(color: Color, size: Dp = 8.dp, glow: Boolean = false, pulse: Boolean = false) {
    // With pulse, the alpha swings from 1 to 0.35 over 900 ms and back, repeating forever. Without
    // it, the dot stays fully opaque.
    val alpha = if (pulse) {
        rememberInfiniteTransition(label = "dot").animateFloat(
            1f, 0.35f, infiniteRepeatable(tween(900), RepeatMode.Reverse), label = "pulse"
        ).value
    } else 1f
    // The shadow sits before alpha and clip, so the glow is neither faded by the pulse nor clipped
    // to the circle.
    Box(
        Modifier.size(size)
            .then(if (glow) Modifier.shadow(6.dp, CircleShape, ambientColor = color, spotColor = color) else Modifier)
            .alpha(alpha).clip(CircleShape).background(color)
    )
}

/** 1 dp line between rows inside a GroupBox. */
@Composable
fun RowDivider() {
    Box(Modifier.fillMaxWidth().height(1.dp).background(Pal.line))
}

/** Rounded surface holding rows; the rows pad themselves. */
@Composable
fun GroupBox(content: @Composable ColumnScope.() -> Unit) {
    val shape = RoundedCornerShape(18.dp)
    // Clipping the column keeps the edges of the rows and RowDivider lines inside the rounded
    // corners.
    Column(Modifier.fillMaxWidth().clip(shape).background(Pal.surface).border(1.dp, Pal.line, shape), content = content)
}

/** Thin bar filled to progress (clamped to 0..1); a null colour means the accent. */
@Composable
fun ProgressBar(progress: Float, color: Color? = null) {
    val c = color ?: LocalAccent.current.tint
    Box(Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)).background(Pal.surface3)) {
        // fillMaxWidth takes the clamped fraction of the track width; for example, 0.3 fills 30%.
        // Values below 0 show an empty bar, and values above 1 show a full one.
        Box(Modifier.fillMaxWidth(progress.coerceIn(0f, 1f)).fillMaxHeight().clip(RoundedCornerShape(3.dp)).background(c))
    }
}

/** 270° gauge arc filled to fraction (clamped), with the zone past redline marked red. */
@Composable
fun ArcGauge(fraction: Float, modifier: Modifier, redline: Float) {
    val a = LocalAccent.current
    Canvas(modifier) {
        // The stroke is 6% of the smaller side. The arc box is shrunk by that width and centred,
        // so the half of the stroke that lies outside the box still fits in the canvas.
        val w = size.minDimension * 0.06f
        val d = size.minDimension - w
        val topLeft = Offset((size.width - d) / 2, (size.height - d) / 2)
        val box = Size(d, d)
        val stroke = Stroke(w, cap = StrokeCap.Round)
        // Angles run clockwise from three o'clock. Starting at 135° and sweeping 270° goes from
        // lower left to lower right, leaving the bottom quarter open.
        drawArc(Pal.surface3, 135f, 270f, false, topLeft, box, style = stroke)
        val r = redline.coerceIn(0f, 1f)
        // The red zone starts where the redline fraction falls on the sweep; for example, redline
        // 0.8 starts at 351° and spans 54°. It is drawn at 40% of the stroke width.
        drawArc(Pal.danger.copy(alpha = 0.45f), 135f + 270f * r, 270f * (1f - r), false, topLeft, box, style = Stroke(w * 0.4f))
        val f = fraction.coerceIn(0f, 1f)
        // The fill is drawn last so it covers the track and the red zone. It is skipped at zero so
        // an empty gauge shows only the track.
        if (f > 0f) drawArc(Brush.sweepGradient(listOf(a.dark, a.tint, a.light)), 135f, 270f * f, false, topLeft, box, style = stroke)
    }
}

/** Small polyline of the values; the range follows the data and, when given, takes in minY. */
@Composable
fun Sparkline(values: List<Float>, color: Color, modifier: Modifier, minY: Float? = null) {
    Canvas(modifier) {
        // A line needs two points, and returning early also keeps min() from throwing on an empty
        // list.
        if (values.size < 2) return@Canvas
        // minY only widens the range. For values 5..9, minY 0 gives 0..9, while minY 12 stretches
        // the range to 5..12. Without minY the range is exactly the data's min..max.
        val lo = minOf(values.min(), minY ?: values.min())
        drawSeries(values, color, lo, maxOf(values.max(), minY ?: lo))
    }
}

/** Chart of the values on a fixed min..max scale. */
@Composable
fun LineChart(values: List<Float>, color: Color, modifier: Modifier, min: Float, max: Float) {
    Box(modifier.clip(RoundedCornerShape(12.dp)).background(Pal.field).border(1.dp, Pal.line, RoundedCornerShape(12.dp)).padding(8.dp)) {
        Canvas(Modifier.fillMaxSize()) {
            // The middle of the scale is marked with a guide line drawn before the series, so the
            // series sits on top of it.
            drawLine(Pal.line, Offset(0f, size.height / 2), Offset(size.width, size.height / 2))
            // Values are clamped to min..max, so outliers are drawn on the edge instead of outside
            // the box.
            if (values.size >= 2) drawSeries(values.map { it.coerceIn(min, max) }, color, min, max)
        }
    }
}

private fun DrawScope.drawSeries(values: List<Float>, color: Color, lo: Float, hi: Float) {
    // A flat or inverted range would give a zero or negative divisor, so span falls back to 1.
    // With equal bounds, every point then lies on the bottom edge.
    val span = (hi - lo).takeIf { it > 0f } ?: 1f
    // Points are spread evenly, with the first at x = 0 and the last at the full width. Both
    // callers pass at least two values, so the divisor is never zero.
    val step = size.width / (values.size - 1)
    val path = Path()
    values.forEachIndexed { i, v ->
        val x = i * step
        // y is inverted because canvas y grows downward: lo maps to the bottom and hi to the top.
        // For example, lo 0, hi 10 and v 7.5 on a 40 px canvas give y = 10.
        val y = size.height - (v - lo) / span * size.height
        if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
    }
    // The width is converted from dp to pixels, so the line stays 1.5 dp wide at any screen
    // density.
    drawPath(path, color, style = Stroke(1.5.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
}

/** Rounded square icon button. */
@Composable
fun IconSquare(icon: ImageVector, contentDescription: String, onClick: () -> Unit) {
    val shape = RoundedCornerShape(12.dp)
    Box(
        Modifier.size(40.dp).clip(shape).background(Pal.surface3).border(1.dp, Pal.line, shape)
            .bouncy(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Icon(icon, contentDescription, Modifier.size(20.dp), tint = LocalAccent.current.tint) }
}

/** "MERCEDES-BENZ C CLASS" → "Mercedes-Benz C Class": each word capitalised, for display only. */
fun titleCase(s: String): String =
    s.lowercase().replace(Regex("(^|[ -])(\\p{L})")) { it.value.uppercase() }
