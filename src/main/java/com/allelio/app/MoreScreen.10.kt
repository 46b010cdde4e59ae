package com.allelio.app

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.allelio.app.obd.Monitor

/**
 * Draws the readiness monitor rows of the readiness page and sets up the
 * screen PIDs for the O2 page while it is shown.
 */

@Composable
private fun ColumnScope.ReadinessRow(mons: List<Monitor>, ctx: Context) {
        // The divider goes only between rows, never before the first; an empty list draws nothing.
        mons.forEachIndexed { i, m ->
            if (i > 0) RowDivider()
            Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 14.dp), Arrangement.Start, Alignment.CenterVertically) {
                Icon(if (m.complete) Icons.Rounded.CheckCircle else Icons.Rounded.Schedule, null,
                    modifier = Modifier.size(22.dp), tint = if (m.complete) Pal.ok else Pal.warn)
                Spacer(Modifier.width(12.dp))
                // The weighted name takes the leftover width, pushing the status text to the row's
                // end.
                Text(monitorName(ctx, m.key), modifier = Modifier.weight(1f),
                    color = Pal.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Text(stringResource(if (m.complete) R.string.mon_ready else R.string.mon_not_ready),
                    color = if (m.complete) Pal.okText else Pal.warnText,
                    fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
        }
}


private fun DisposableEffectScope.o2PageEffect(vm: ObdViewModel): DisposableEffectResult {
    // Replaces the whole set, not adding to it, so any PIDs chosen earlier are dropped while this
    // page is shown.
    vm.screenPids = setOf(0x14, 0x15)
    // Leaving the page clears the set to empty rather than restoring whatever was there before, so
    // no screen PIDs stay selected after disposal.
    return onDispose { vm.screenPids = emptySet() }
}
