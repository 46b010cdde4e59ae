package com.allelio.app

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.ExpandLess
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.Memory
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Remove
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.allelio.app.obd.Ecu
import com.allelio.app.obd.ReadStep

/**
 * Steps are sorted by their index in this list. A key missing from it gets index -1 and sorts
 * ahead of "live". Steps that share an index keep their order, because sortedBy is stable.
 */
internal val stepOrder = listOf("live", "vin", "obd", "kwp", "part", "cal")

/**
 * Unknown kinds show as ecu_other instead of failing.
 */
fun ecuKindText(ctx: Context, kind: String): String = ctx.getString(
    when (kind) { "engine" -> R.string.ecu_engine; "gearbox" -> R.string.ecu_gearbox; "abs" -> R.string.ecu_abs; else -> R.string.ecu_other }
)

/**
 * Each part appears only if it has data, joined with " · ". With an empty addr and pids == 0 the
 * result is "", and the caller skips that line.
 */
fun ecuDetail(ctx: Context, e: Ecu): String = listOfNotNull(
    if (e.addr.isNotEmpty()) ctx.getString(R.string.ecu_addr, "$" + e.addr) else null,
    if (e.pids > 0) ctx.getString(R.string.ecu_pids, e.pids) else null,
).joinToString(" · ")

/**
 * Any key not listed here, including unknown ones, falls through to the rs_cal title.
 */
fun stepTitle(ctx: Context, key: String): String = ctx.getString(
    when (key) {
        "live" -> R.string.rs_live; "vin" -> R.string.rs_vin; "obd" -> R.string.rs_obd
        "kwp" -> R.string.rs_kwp; "part" -> R.string.rs_part; else -> R.string.rs_cal
    }
)

/**
 * A negative state means the step was off, whatever its key. Text steps may return an empty
 * string, and StepRow then hides the value line.
 */
fun stepValue(ctx: Context, s: ReadStep): String = when {
    s.state < 0 -> ctx.getString(R.string.rs_no_answer)
    s.key == "live" -> ctx.getString(R.string.ecu_pids, s.count) // live: how many PIDs were found
    // For "obd" and "kwp", state 0 means the step ran and found no codes. The archived count is
    // added only when archived > 0.
    s.key == "obd" || s.key == "kwp" -> when {
        s.state == 0 -> ctx.getString(R.string.rs_no_codes)
        else -> listOfNotNull(
            ctx.getString(R.string.rs_codes, s.count),
            if (s.archived > 0) ctx.getString(R.string.rs_archive, s.archived) else null,
        ).joinToString(", ")
    }
    // text steps (VIN/part/cal): the value read
    else -> s.text
}

@Composable
fun EcuCard(vm: ObdViewModel, compact: Boolean) {
    val ctx = LocalContext.current
    val a = LocalAccent.current
    val ecus = vm.ecus
    // With no ECUs the card draws nothing at all.
    if (ecus.isEmpty()) return
    // The initial value only applies on first composition. After that, rememberSaveable keeps the
    // user's choice across recreation.
    var open by rememberSaveable { mutableStateOf(!compact) } // collapsed when compact, otherwise open from the start
    DarkCard(modifier = Modifier.fillMaxWidth(),
        gradient = Brush.verticalGradient(listOf(Color(0xFF121B2E), Color(0xFF10182A))),
        padding = 14.dp,
        onClick = if (compact) ({ open = !open }) else null) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Rounded.Memory, null, Modifier.size(22.dp), a.tint)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(stringResource(R.string.ecu_title, ecus.size), color = Pal.text, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
                // collapsed card: a short list of the control units
                if (compact && !open)
                    // In "($${e.addr})" the first $ is a literal dollar sign, so addr "7E8" prints
                    // as "($7E8)".
                    Text(ecus.joinToString(", ") { e -> ecuKindText(ctx, e.kind) + if (e.addr.isNotEmpty()) " ($${e.addr})" else "" },
                        color = Pal.muted, fontSize = 13.sp, maxLines = 2)
            }
            if (compact) Icon(if (open) Icons.Rounded.ExpandLess else Icons.Rounded.ExpandMore, null, Modifier.size(22.dp), a.soft)
        }
        if (open) {
            Spacer(Modifier.height(10.dp))
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                ecus.forEach { e ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Dot(Pal.ok, 10.dp, pulse = true)
                        Spacer(Modifier.width(10.dp))
                        Column {
                            Text(ecuKindText(ctx, e.kind), color = Pal.text, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                            val d = ecuDetail(ctx, e)
                            if (d.isNotEmpty()) Text(d, color = Pal.muted, fontSize = 13.sp)
                        }
                    }
                }
            }
            if (vm.protocolName.isNotEmpty()) {
                Spacer(Modifier.height(10.dp))
                Text(stringResource(R.string.ecu_bus) + ": " + vm.protocolName,
                    color = Pal.muted, fontSize = 13.sp)
            }
            // Read checklist: one line per step saying what was read, in stepOrder order.
            val steps = vm.readSteps.sortedBy { stepOrder.indexOf(it.key) }
            if (steps.isNotEmpty()) {
                Spacer(Modifier.height(12.dp))
                Text(stringResource(R.string.ecu_how), color = Pal.text, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(6.dp))
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    steps.forEach { s -> StepRow(ctx, s) }
                }
            }
            Spacer(Modifier.height(10.dp))
            Text(stringResource(R.string.ecu_note), color = Pal.faint, fontSize = 12.sp)
        }
    }
}

/** A checklist row: state icon, step title and the value read. */
@Composable
private fun StepRow(ctx: Context, s: ReadStep) {
    // Only 0 and 1 have their own icon. Every other state, negative or larger, shows Close.
    val (icon, tint) = when (s.state) {
        0 -> Icons.Rounded.Remove to Pal.muted   // ran, but nothing there
        1 -> Icons.Rounded.Check to Pal.ok       // read
        else -> Icons.Rounded.Close to Pal.dim   // not read
    }
    Row {
        Box(Modifier.padding(top = 1.dp)) { Icon(icon, null, Modifier.size(18.dp), tint) }
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(stepTitle(ctx, s.key), color = if (s.state < 0) Pal.muted else Pal.text,
                fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            val v = stepValue(ctx, s)
            // The value is highlighted only for states above zero. Off and empty steps are dimmed.
            if (v.isNotEmpty()) Text(v, color = if (s.state > 0) Pal.okText else Pal.faint, fontSize = 13.sp)
        }
    }
}

/** The ECU page: the control units found and a rescan button. */
@Composable
fun ColumnScope.EcuPage(vm: ObdViewModel) {
    val connected = vm.conn == ConnState.CONNECTED
    // INIT counts as connecting, so the spinner stays up and rescan stays disabled until
    // CONNECTED.
    val connecting = vm.conn == ConnState.CONNECTING || vm.conn == ConnState.INIT
    // Spinner while connecting.
    if (connecting) Row(verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(modifier = Modifier.size(18.dp), color = LocalAccent.current.tint, strokeWidth = 2.dp)
        Spacer(Modifier.width(10.dp))
        Text(vm.stage.ifEmpty { stringResource(R.string.connecting_short) }, color = Pal.muted, fontSize = 14.sp)
    }
    if (vm.ecus.isEmpty()) {
        // The empty-list hint is held back while connecting, so it doesn't show beside the
        // spinner.
        if (!connecting) InfoCard(stringResource(R.string.ecu_none))
    } else EcuCard(vm, compact = false)
    // Background code read: a spinner, and the button is disabled meanwhile.
    if (vm.dtcBusy && connected) Row(verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(modifier = Modifier.size(18.dp), color = LocalAccent.current.tint, strokeWidth = 2.dp)
        Spacer(Modifier.width(10.dp))
        Text(stringResource(R.string.stg_codes), color = Pal.muted, fontSize = 14.sp)
    }
    // Rescan is blocked during a DTC read or a connection attempt. It also needs either a live
    // connection or canQuickConnect.
    GlossButton(
        stringResource(R.string.ecu_rescan), Modifier.fillMaxWidth(),
        Icons.Rounded.Refresh, enabled = !vm.dtcBusy && !connecting && (connected || vm.canQuickConnect),
        height = 52.dp,
    ) { vm.rescanEcus() }
}
