package com.allelio.app

import android.content.Context
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.DesktopComposePlatformShims
import androidx.compose.ui.res.stringResource
import com.allelio.app.obd.DtcInfo
import com.allelio.app.obd.Pid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.Pair

@Composable
private fun History(vm: ObdViewModel) {
    // Only scans for the active car are kept, and reversing puts the last stored scan first.
    val list = vm.data.scans.filter { it.carId == vm.settings.activeCarId }.reversed()
    // With no scans, an info card replaces the group box and nothing else is drawn.
    if (list.isEmpty()) { InfoCard(stringResource(R.string.history_empty)); return }
    GroupBox {
        historyLambda2(list, vm, this)
    }
}

@Composable
private fun FreezeDialog(vm: ObdViewModel, code: String, onDismiss: () -> Unit) {
    val ctx = DesktopComposePlatformShims.LocalContext.current
    // Null means the freeze frame has not loaded yet, which is distinct from an empty list of
    // rows.
    val rows = remember { mutableStateOf<List<Pair<Pid, Double>>?>(null) }
    // Reload the freeze frame whenever the shown code changes
    LaunchedEffect(code) { rows.value = vm.loadFreezeFrame() }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            freezeDialogLambda4(onDismiss)
        },
        title = {
            freezeDialogLambda5(code)
        },
        text = {
            freezeDialogLambda6(rows, ctx, vm)
        }
    )
}

// Accessors for the screen's remembered state holders
private  var MutableState<ErrTab>.tab: ErrTab
    get() = value
    set(value) { this.value = value }
private  var MutableState<Boolean>.confirmClear: Boolean
    get() = value
    set(value) { this.value = value }
private  var MutableState<String>.freezeFor: String
    get() = value
    set(value) { this.value = value }
private  var MutableState<Boolean>.making: Boolean
    get() = value
    set(value) { this.value = value }
private  var MutableState<Boolean>.showLog: Boolean
    get() = value
    set(value) { this.value = value }
private  var MutableState<Boolean>.open: Boolean
    get() = value
    set(value) { this.value = value }
private  var MutableState<List<Pair<Pid, Double>>?>.rows: List<Pair<Pid, Double>>?
    get() = value
    set(value) { this.value = value }
private  fun dtcCodeClick(d: DtcInfo, freezeFor: MutableState<String>) { freezeFor.freezeFor = d.code }
private  fun confirmMakeClick(
    scope: CoroutineScope, making: MutableState<Boolean>, ctx: Context, vm: ObdViewModel
) {
    // The flag is set before the coroutine starts, so it is already true on the next
    // recomposition.
    making.making = true
    scope.launch {
        errorsScreenMakeJob(ctx, vm, making)
    }
}

private  fun clearCodesClick(vm: ObdViewModel, confirmClear: MutableState<Boolean>) {
    // The confirmation is dismissed before the clear request is made.
    confirmClear.confirmClear = false
    vm.clearCodes()
}

@Composable
private fun confirmClearButton(vm: ObdViewModel, confirmClear: MutableState<Boolean>) {
    // The handler is cached per view model, so recompositions reuse one lambda instance.
    val onClick = remember(vm) {
        { clearCodesClick(vm, confirmClear) }
    }
    TextButton(onClick = onClick, content = `ComposableSingletons$ErrorsScreenKt`.`lambda$-1042973512`)
}
