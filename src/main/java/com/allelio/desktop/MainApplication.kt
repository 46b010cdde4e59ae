/*
 * Builds the desktop window that hosts the shared app UI around one view model kept for the whole
 * composition. The window's size and position come from a saved placement, or from a default size
 * centered on screen. Closing the window saves the placement, disconnects the view model, then
 * exits. Inside, the content is scaled by window height and placed in a width-capped centered
 * column, with a toast overlay on top.
 */
package com.allelio.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberWindowState
import com.allelio.app.AppLocale
import com.allelio.app.AppTheme
import com.allelio.app.AlleLioApp
import com.allelio.app.ObdViewModel
import java.awt.Dimension

@Composable
fun ApplicationScope.MainApplication() {
    // remember keeps this single ObdViewModel across recompositions, so the close handler, locale
    // hook, test script and UI all share it.
    val vm = remember { ObdViewModel(DesktopApplication) }
    // The hook is installed only on first composition, and the trailing 0 just gives remember a
    // value; after that, AppLocale.onChanged calls vm.relocalizeCodes.
    remember { AppLocale.onChanged = { vm.relocalizeCodes() }; 0 }
    // A null result sends both size and position to their defaults.
    val saved = remember { WindowPlace.load() }
    val size = if (saved != null) DpSize(saved.w.dp, saved.h.dp) else WindowPlace.defaultSize()
    val position = if (saved != null) WindowPosition(saved.x.dp, saved.y.dp)
                   else WindowPosition(Alignment.Center)
    // rememberWindowState applies size and position only when first created; later changes to
    // these values do not move the window.
    val state = rememberWindowState(size = size, position = position)
    // On close, the placement is saved from state before exitApplication runs. For Escape,
    // Desk.back's result decides whether the key is consumed; other keys return false and pass on.
    Window(
        onCloseRequest = { WindowPlace.save(state); vm.disconnect(); exitApplication() },
        state = state,
        title = "AlleLio",
        // Own the window icon (taskbar + alt-tab).
        icon = painterResource("icon.png"),
        // Keyboard shortcuts: Esc = back
        onPreviewKeyEvent = { e ->
            if (e.type == KeyEventType.KeyDown && e.key == Key.Escape) Desk.back()
            else false
        }
    ) {
        // Minimum window size.
        window.minimumSize = Dimension(400, 600)
        // Keyed on Unit, this runs once when the window content enters composition and is
        // cancelled when it leaves.
        LaunchedEffect(Unit) {
            // Runs the test script against this window and view model.
            TestScript.run(this@Window.window, vm)
        }
        CompositionLocalProvider(LocalContext provides DesktopActivity) {
            // Recompose the whole tree when Strings.lang changes.
            key(Strings.lang) {
                AppTheme(accentIndex = vm.settings.accent) {
                    // Derive a scale from the live window height (880 as the
                    // baseline) and raise LocalDensity for the app subtree.
                    // Clamped to [1, 1.6]; the centered content column is
                    // capped at 760dp.
                    BoxWithConstraints(
                        modifier = Modifier.fillMaxSize().background(Color(0xFF080D18))
                    ) {
                        val base = LocalDensity.current
                        // maxHeight is measured in the base density. A height of 1100dp gives
                        // 1.25, 700dp clamps up to 1, and 1600dp clamps down to 1.6.
                        val scale = (maxHeight.value / 880f).coerceIn(1f, 1.6f)
                        // fontScale is kept, so text grows by the same factor as everything else.
                        CompositionLocalProvider(
                            LocalDensity provides Density(
                                base.density * scale, base.fontScale
                            )
                        ) {
                            // ToastBar is declared after the column, so it draws over it, anchored
                            // to the full window width.
                            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
                                // The 760dp cap is in scaled dp, so the column widens on physical
                                // screens as the scale grows.
                                Box(Modifier.widthIn(max = 760.dp).fillMaxSize(),
                                    contentAlignment = Alignment.TopStart) {
                                    AlleLioApp(vm)
                                }
                                // Toast overlay.
                                ToastBar(Modifier.align(Alignment.BottomCenter))
                            }
                        }
                    }
                }
            }
        }
    }
}
