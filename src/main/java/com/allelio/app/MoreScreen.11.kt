package com.allelio.app

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.allelio.app.obd.Pid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Card content for one O2 sensor: name, live reading, chart and a health hint.
@Composable
private fun ColumnScope.O2Row(vm: ObdViewModel, pid: Int, v: PidValue?, color: Color, p: Pid) {
    androidx.compose.foundation.layout.Row(verticalAlignment = Alignment.CenterVertically) {
        androidx.compose.material3.Text(stringResource(p.name), color = Pal.text, fontSize = 15.sp,
            fontWeight = androidx.compose.ui.text.font.FontWeight.Bold, modifier = Modifier.weight(1f))
        androidx.compose.material3.Text(v?.let { "${num(it.value,2)} ${stringResource(144)}" } ?: "—", color = color, fontSize = 18.sp,
            fontWeight = androidx.compose.ui.text.font.FontWeight.ExtraBold)
    }
    Spacer(Modifier.height(10.dp))
    if (pid !in vm.supported) {
        androidx.compose.material3.Text(stringResource(210), color = Pal.faint, fontSize = 13.sp)
    } else {
        val hist = v?.history ?: emptyList()
        // Y axis is fixed to 0..1.
        LineChart(hist, color, Modifier.fillMaxWidth().height(110.dp), 0f, 1f)
        // Health hint from the spread of the recorded history
        val win = hist
        // Fewer than 15 samples gives no hint, since a short history says little about spread.
        if (win.size >= 15) {
            // Spread of the readings, e.g. history from 0.1 to 0.8 gives 0.7.
            val range = win.max() - win.min()
            // For 0x14 a wide swing (over 0.5) counts as healthy; other sensors are healthy when
            // the swing stays under 0.3.
            val (label, c) = if (pid == 0x14) {
                if (range > 0.5f) stringResource(211) to Pal.okText
                else stringResource(212) to Pal.warnText
            } else {
                if (range < 0.3f) stringResource(213) to Pal.okText
                else stringResource(214) to Pal.warnText
            }
            Spacer(Modifier.height(8.dp))
            androidx.compose.material3.Text(label, color = c, fontSize = 13.sp, fontWeight = androidx.compose.ui.text.font.FontWeight.Bold)
        }
    }
}

// ─────────────── Reports (PDF) ───────────────
// Click handler of the report button: marks the report as in progress and builds it in the background.
private fun generateReport(scope: CoroutineScope, making: MutableState<Boolean>, ctx: Context, vm: ObdViewModel) {
    // Set before launching, so the flag is up before the coroutine starts.
    making.value = true
    scope.launch {
        // runCatching swallows any failure from building or sharing the PDF, so the next line
        // always clears the in-progress flag.
        runCatching { sharePdf(ctx, generateDiagnosisPdf(ctx, vm)) }
        making.value = false
    }
}
