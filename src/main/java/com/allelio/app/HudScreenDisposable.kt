/*
 * Ends an effect by setting the view's keepScreenOn flag to false when Compose disposes it, so the
 * screen can turn off again.
 */
package com.allelio.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.platform.DesktopView

class HudScreenDisposable(private val view: DesktopView) : DisposableEffectResult {
    override fun dispose() {
        view.keepScreenOn = false
    }
}
