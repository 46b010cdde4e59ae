@file:JvmName("DesktopBackHandler")

package androidx.activity.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import com.allelio.desktop.Desk

/**
 * Desktop counterpart to `androidx.activity.compose.BackHandler`. Registers
 * [onBack] in [Desk.backStack] while the composable is in the tree; the
 * entry reports [enabled] through its enabled check.
 */
@Composable
fun BackHandler(enabled: Boolean = true, onBack: () -> Unit) {
    // Read the callback / enabled flag through a state holder so re-composition
    // doesn't have to re-register the entry — only the underlying values are
    // updated.
    val currentOnBack by rememberUpdatedState(onBack)
    val currentEnabled by rememberUpdatedState(enabled)
    // With no keys, the entry is built once; its lambdas read the updated state, so they see the
    // latest flag and callback.
    val entry = remember {
        Desk.BackEntry(
            { currentEnabled },
            { currentOnBack() },
        )
    }
    // The key never changes, so the entry is added once on entering composition and removed once
    // on leaving.
    DisposableEffect(entry) {
        Desk.backStack.add(entry)
        onDispose { Desk.backStack.remove(entry) }
    }
}
