package com.allelio.app

import androidx.compose.runtime.DisposableEffectResult

internal class SensorsScreenDisposable(private val vm: ObdViewModel) :
    DisposableEffectResult {
    override fun dispose() {
        // Empties the screen's PID set when this effect leaves composition.
        vm.screenPids = emptySet()
    }
}
