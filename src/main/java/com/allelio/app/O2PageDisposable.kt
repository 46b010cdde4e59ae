/*
 * Clears the view model's screenPids set when the Compose disposable effect that holds this result
 * is disposed.
 */
package com.allelio.app

import androidx.compose.runtime.DisposableEffectResult

class O2PageDisposable(private val vm: ObdViewModel) : DisposableEffectResult {
    override fun dispose() { vm.screenPids = emptySet() }
}
