package com.allelio.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.platform.DesktopView

/** Disposable that clears KeepScreenOn when the composable leaves the screen. */
private class ScreenOnDisposable(private val view: DesktopView) : DisposableEffectResult {
    override fun dispose() {
        // Clears the flag unconditionally, even if something else also kept the screen on.
        view.keepScreenOn = false
    }
}
