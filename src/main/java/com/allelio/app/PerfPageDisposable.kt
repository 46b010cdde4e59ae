/*
 * Sets the view model's accelOn flag to false when Compose disposes this effect result.
 */
package com.allelio.app

import androidx.compose.runtime.DisposableEffectResult

class PerfPageDisposable(private val vm: ObdViewModel) : DisposableEffectResult {
    override fun dispose() {
        vm.accelOn = false
    }
}
