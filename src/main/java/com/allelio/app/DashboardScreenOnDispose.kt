package com.allelio.app

import androidx.compose.runtime.DisposableEffectResult

class DashboardScreenOnDispose(private val vm: ObdViewModel) : DisposableEffectResult {
    override fun dispose() {
        // On leaving composition, the dashboard's PID set becomes empty.
        vm.setScreenPids(emptySet())
    }
}
