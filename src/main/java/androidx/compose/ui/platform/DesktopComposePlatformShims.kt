@file:JvmName("DesktopComposePlatformShims")

package androidx.compose.ui.platform

import android.content.Context
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

// Desktop-only stand-ins for the Android composition locals. LocalContext fails if it is read
// without being provided.
val LocalContext: ProvidableCompositionLocal<Context> =
    staticCompositionLocalOf<Context> { error("LocalContext not provided") }
/**
 * Unlike LocalContext, reading LocalView without a provider falls back to a DesktopView instead of
 * failing.
 */
val LocalView: ProvidableCompositionLocal<DesktopView> = staticCompositionLocalOf { DesktopView() }
