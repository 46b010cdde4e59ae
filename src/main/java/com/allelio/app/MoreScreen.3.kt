package com.allelio.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.ShowChart
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.DesktopComposePlatformShims.LocalContext
import androidx.compose.ui.res.DesktopStringResources.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.allelio.app.obd.Pids

@Composable
private fun ColumnScope.ReadinessPage(vm: ObdViewModel) {
    val ctx = LocalContext.current

    Text(stringResource(R.string.more_readiness_hint), color = Pal.muted, fontSize = 14.sp)

    InspectionCard(vm)

    // A readiness result where no monitor is supported is treated as missing, so the empty message
    // shows instead of a "0 of 0" count.
    val r = vm.readiness?.takeIf { rd -> rd.monitors.any { it.supported } }
    if (r == null) {
        // Connected but still without supported monitors shows the empty text; otherwise the
        // disconnected text.
        InfoCard(
            message = stringResource(
                if (vm.conn == ConnState.CONNECTED) R.string.more_readiness_empty
                else R.string.more_readiness_disconnected
            )
        )
    } else {
        val mons = r.monitors.filter { it.supported }
        // Only supported monitors are counted, so 5 complete out of 7 supported reads as 5 of 7.
        val ready = mons.count { it.complete }
        DarkCard(modifier = Modifier.fillMaxWidth()) {
            Text(
                stringResource(R.string.more_readiness_card_title),
                color = Pal.text, fontSize = 16.sp, fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(2.dp))
            Text(
                stringResource(R.string.more_readiness_count_fmt, ready, mons.size),
                color = Pal.muted, fontSize = 13.sp, modifier = Modifier.padding(bottom = 8.dp)
            )
        }
        GroupBox {
            mons.forEach { m ->
                ListRow(
                    title = stringResource(Monitors.nameResFor(m.name, m.id).titleRes),
                    trailingLabel = stringResource(
                        if (m.complete) R.string.more_status_ready else R.string.more_status_not_ready
                    ),
                    trailingColor = if (m.complete) Pal.good else Pal.warn
                )
            }
        }
    }

    // Re-read readiness from the car.
    if (vm.conn == ConnState.CONNECTED) {
        // Refreshing runs the code scan, and the button stays disabled while vm.dtcBusy is set.
        GlossButton(
            stringResource(R.string.action_readiness_refresh),
            Modifier.fillMaxWidth(), Icons.Rounded.Refresh, BtnStyle.Ghost,
            enabled = !vm.dtcBusy, height = 50.dp,
            onClick = { vm.scanCodes() }
        )
    }
}

@Composable
private fun ColumnScope.O2Page(vm: ObdViewModel) {
    val accent = LocalAccent.current

    // Poll only the two O2 sensors while this page is shown.
    DisposableEffect(Unit) {
        vm.startSensorPolling(listOf(0x14, 0x15))
        onDispose { vm.stopSensorPolling() }
    }

    Text(stringResource(R.string.more_o2_hint), color = Pal.muted, fontSize = 14.sp)

    if (vm.conn != ConnState.CONNECTED) {
        InfoCard(stringResource(R.string.more_readiness_disconnected))
        return
    }

    listOf(
        0x14 to accent.tint,
        0x15 to Color(0xFFA9BBFF)
    ).forEach { (code, color) ->
        val p = Pids[code] ?: return@forEach
        // Stays null until a first reading arrives. The card then shows "--" with a blank unit.
        val v = vm.live[code]
        DarkCard(modifier = Modifier.fillMaxWidth()) {
            Row(verticalAlignment = Alignment.Top) {
                Box(
                    Modifier.size(36.dp).clip(RoundedCornerShape(11.dp)).background(color.copy(alpha = .22f)),
                    contentAlignment = Alignment.Center
                ) {
                    com.allelio.app.ui.Icon(Icons.Rounded.ShowChart, null, tint = color, modifier = Modifier.size(18.dp))
                }
                Spacer(Modifier.width(11.dp))
                Column(Modifier.weight(1f)) {
                    // Only 0x14 gets the pre label; any other code falls through to the post
                    // label.
                    Text(
                        stringResource(
                            if (code == 0x14) R.string.more_o2_pre else R.string.more_o2_post
                        ),
                        color = Pal.text, fontSize = 16.sp, fontWeight = FontWeight.Bold
                    )
                    Text(stringResource(p.titleRes), color = Pal.muted, fontSize = 13.sp)
                }
                Text(
                    if (v == null) "--" else fix(v.value, 2),
                    color = Pal.text, fontSize = 22.sp, fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace
                )
                Spacer(Modifier.width(5.dp))
                Text(
                    v?.let { stringResource(displayUnitRes(it.unit)) } ?: "",
                    color = Pal.muted, fontSize = 12.sp
                )
            }
            // Fixed 0..max axis for the sensor voltage.
            MiniGraph(vm.trace(code), 0f, p.maxValue, color, "V")
        }
    }
}
