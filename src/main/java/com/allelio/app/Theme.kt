/*
 * Builds a dark Material color scheme from one selectable accent and the fixed Pal colors, and
 * passes the chosen accent to descendants through LocalAccent. AppTheme picks the accent by index
 * and maps its tint and soft colors to primary and secondary. It then wraps the content in the
 * accent provider and MaterialTheme.
 */
package com.allelio.app

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * Six accents, each a name string resource followed by five colors. List order defines the index
 * that AppTheme selects by, so index 0 (cyan) is also the fallback.
 */
val Accents: List<Accent> = listOf(
    Accent(R.string.acc_cyan, Color(0xFF4FE0EA), Color(0xFF22A9C9), Color(0xFF1C7FC0), Color(0xFF36D1DC), Color(0xFF7FE6EE)),
    Accent(R.string.acc_blue, Color(0xFF9FB4FF), Color(0xFF5B7CF0), Color(0xFF3A53C9), Color(0xFF7F9BFF), Color(0xFFB3C3FF)),
    Accent(R.string.acc_amber, Color(0xFFFFC860), Color(0xFFF0A030), Color(0xFFD9790B), Color(0xFFF5B53A), Color(0xFFFFD78A)),
    Accent(R.string.acc_red, Color(0xFFFF9A9A), Color(0xFFE5484D), Color(0xFFB8282E), Color(0xFFFF6B6B), Color(0xFFFFA8A8)),
    Accent(R.string.acc_green, Color(0xFF8BF2C2), Color(0xFF3DDC97), Color(0xFF1C9A63), Color(0xFF3DDC97), Color(0xFF8BF2C2)),
    Accent(R.string.acc_white, Color(0xFFFFFFFF), Color(0xFFD0D8E4), Color(0xFF9AA6BA), Color(0xFFE8EEF8), Color(0xFFFFFFFF))
)

/**
 * A static local whose default is the first accent, so reads outside AppTheme still get a palette.
 * Providing a new value recomposes the whole provided subtree, not only the readers.
 */
val LocalAccent = staticCompositionLocalOf<Accent> { Accents[0] }

@Composable
fun AppTheme(accentIndex: Int, content: @Composable () -> Unit) {
    // Out-of-range indices fall back to the first accent
    val palette = Accents.getOrElse(accentIndex) { Accents[0] }

    // Only primary and secondary follow the accent. Every other role comes from Pal, so switching
    // from, say, index 2 to 3 leaves backgrounds, text and error colors unchanged.
    val scheme = darkColorScheme(
        primary = palette.tint,
        onPrimary = Pal.onAccent,
        secondary = palette.soft,
        background = Pal.bg,
        onBackground = Pal.text,
        surface = Pal.surface,
        onSurface = Pal.text,
        surfaceVariant = Pal.surface3,
        onSurfaceVariant = Pal.muted,
        error = Pal.danger,
        outline = Pal.lineStrong,
        surfaceContainer = Pal.surface2,
        surfaceContainerHigh = Pal.surface3,
        surfaceContainerHighest = Pal.surface3
    )
    // Content can read the full accent here, including the three colors that are not mapped into
    // the scheme.
    CompositionLocalProvider(LocalAccent provides palette) {
        MaterialTheme(colorScheme = scheme, content = content)
    }
}
