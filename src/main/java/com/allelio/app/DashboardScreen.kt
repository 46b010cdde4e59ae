/*
 * Draws the live dashboard from ObdViewModel readings: a header with connection state, a large rpm
 * arc gauge with the speed in its centre, a two-column grid of value tiles, and a bar that
 * summarizes stored and pending codes. While the screen is shown it asks the view model to poll
 * PIDs 0x5C and 0x0F, and it clears that set when the screen leaves composition. Readings are
 * looked up in vm.live by PID and converted to the user's units only for display, while alert
 * thresholds and gauge ranges use the unconverted values. Tile draws each grid cell: icon and
 * title, then value and unit, then a progress bar, a note or a spacer.
 */
package com.allelio.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowForwardIos
import androidx.compose.material.icons.rounded.BatteryChargingFull
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.LocalGasStation
import androidx.compose.material.icons.rounded.NotificationsActive
import androidx.compose.material.icons.rounded.OilBarrel
import androidx.compose.material.icons.rounded.Speed
import androidx.compose.material.icons.rounded.Thermostat
import androidx.compose.material.icons.rounded.WaterDrop
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.allelio.app.obd.Kind

/**
 * onConnect and onOpenCar go to the banner and car strip, and onOpenErrors goes to the codes bar.
 * onOpenCar defaults to a no-op. The DisposableEffect is keyed on Unit, so screenPids is set once
 * per entry rather than on every recomposition.
 */
@Composable
fun DashboardScreen(vm: ObdViewModel, onConnect: () -> Unit, onOpenErrors: () -> Unit, onOpenCar: () -> Unit = {}) {
    // Extra PIDs polled while this screen is visible.
    DisposableEffect(Unit) { vm.screenPids = setOf(0x5C, 0x0F); onDispose { vm.screenPids = emptySet() } }
    // Only CONNECTED counts as live. This flag drives the status dot, the demo badge, the
    // no-fuel-data note and the green no-codes bar.
    val live = vm.conn == ConnState.CONNECTED
    val ctx = LocalContext.current
    val a = LocalAccent.current
    val s = vm.settings

    Column(
        Modifier.fillMaxSize().statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // Header: title + connection status on the left, mode badge on the right.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                ScreenTitle(stringResource(R.string.app_name))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The dot glows only while connected.
                    Dot(if (live) Pal.ok else Pal.dim, glow = live)
                    Spacer(Modifier.width(6.dp))
                    // When connected, the status line shows vm.requestsPerSec through the
                    // connected_rate format string.
                    Text(
                        if (live) stringResource(R.string.connected_rate, vm.requestsPerSec) else stringResource(R.string.not_connected),
                        color = Pal.muted, fontSize = 13.sp
                    )
                }
            }
            // The demo badge needs both demo mode and a live connection, so a demo session that is
            // not connected shows no badge.
            if (vm.isDemo && live) {
                Text(
                    stringResource(R.string.demo),
                    Modifier
                        .clip(RoundedCornerShape(10.dp))
                        .background(Pal.warn.copy(alpha = 0.14f))
                        .border(1.dp, Pal.warn.copy(alpha = 0.40f), RoundedCornerShape(10.dp))
                        .padding(horizontal = 10.dp, vertical = 5.dp),
                    color = Pal.warnText, fontSize = 12.sp, fontWeight = FontWeight.Bold
                )
            }
        }

        NotConnectedBanner(vm, onConnect)
        CarStrip(vm, onOpenCar)

        // --- Big gauge (filled arc) with the speed in the middle ---
        val rpm = vm.live[0x0C]?.value ?: 0.0
        // rpm falls back to 0.0, so the pill reads "0 rpm" with no data. Speed stays null and is
        // shown as a dash instead.
        val speed = vm.live[0x0D]?.value
        // The scale widens once rpm passes 6500. At 3500 rpm the arc fills 3500/7000 = 0.5. At
        // 7000 rpm it switches to 8000, so it fills 0.875.
        val rpmMax = if (rpm > 6500.0) 8000.0 else 7000.0   // scale range
        Box(
            Modifier.fillMaxWidth().aspectRatio(1.20f),
            contentAlignment = Alignment.Center
        ) {
            // The redline mark moves with the scale: 6000/7000 ≈ 0.857, or 6000/8000 = 0.75.
            ArcGauge(
                fraction = (rpm / rpmMax).toFloat(),
                modifier = Modifier.fillMaxSize(),
                redline = (6000 / rpmMax).toFloat()
            )
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(unitOf(ctx, Kind.SPEED, s), color = Pal.muted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                // Speed is converted to the chosen unit and shown without decimals.
                Text(
                    speed?.let { num(convert(Kind.SPEED, it, s), 0) } ?: "—",
                    color = Pal.text, fontSize = 78.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = (-2).sp
                )
                Text(
                    "${num(rpm, 0)} ${stringResource(R.string.u_rpm)}",
                    Modifier
                        .clip(RoundedCornerShape(50))
                        .background(a.tint.copy(alpha = 0.10f))
                        .border(1.dp, a.tint.copy(alpha = 0.35f), RoundedCornerShape(50))
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                    color = a.soft, fontSize = 14.sp, fontWeight = FontWeight.Bold
                )
            }
        }

        // --- Dashboard gauge tiles ---
        val tiles = mutableListOf<@Composable (Modifier) -> Unit>()

        // The coolant bar maps 40 to 0 and 120 to 1, so 90 gives (90 − 40) / 80 = 0.625. The alert
        // above 105 checks the unconverted value, so it does not depend on the display unit.
        val coolant = vm.live[0x05]?.value
        tiles += { mod ->
            Tile(
                mod, Icons.Rounded.Thermostat, stringResource(R.string.t_coolant),
                coolant?.let { num(convert(Kind.TEMP, it, s), 0) }, unitOf(ctx, Kind.TEMP, s),
                progress = coolant?.let { ((it - 40) / 80).toFloat() },
                alert = coolant != null && coolant > 105.0
            )
        }

        // Read once per composition and captured by the battery tile lambda below.
        val volts = vm.voltage
        tiles += { mod ->
            val (status, statusColor) = when {
                // With no voltage the note is empty, so Tile puts a spacer under the dash. For
                // example, 12.6 V reads as engine off, 13.2 V and above as charging, and below 12.2 V as
                // low.
                volts == null -> "" to Pal.muted
                // Order matters here. The checks run from highest to lowest, so 13.5 V stops at
                // charging before the engine-off test.
                volts >= 13.2 -> stringResource(R.string.v_charging) to Pal.ok
                volts >= 12.2 -> stringResource(R.string.v_engine_off) to Pal.muted
                else -> stringResource(R.string.v_low) to Pal.danger
            }
            Tile(mod, Icons.Rounded.BatteryChargingFull, stringResource(R.string.battery), volts?.let { num(it, 1) }, stringResource(R.string.u_v), note = status, noteColor = statusColor)
        }

        // Engine load is a percent, so dividing by 100 gives the bar fraction.
        val load = vm.live[0x04]?.value
        tiles += { mod -> Tile(mod, Icons.Rounded.Speed, stringResource(R.string.t_load), load?.let { num(it, 0) }, "%", progress = load?.let { (it / 100).toFloat() }) }

        // Fuel consumption — l/100 km (or km/l) while moving, l/h at up to 3 km/h.
        tiles += { mod ->
            val lh = vm.fuelLph()
            val sp = speed ?: 0.0
            val main = when {
                // With no fuel rate, the value is null and the unit is empty, so Tile shows only a
                // dash.
                lh == null -> null to ""
                sp > 3.0 -> if (s.kmPerL)
                    // Speed here is the unconverted reading, not the display unit. At 60 and 6.0
                    // l/h this gives 60 / 6.0 = 10.0 km/l. The floor of 0.01 keeps a zero rate
                    // from dividing by zero.
                    num(sp / lh.coerceAtLeast(0.01), 1) to stringResource(R.string.u_kmpl)
                else num(lh / sp * 100, 1) to stringResource(R.string.u_l100)
                else -> num(lh, 1) to stringResource(R.string.u_lph)
            }
            val avgTxt = economy(ctx, vm.tripLiters, vm.tripKm, s)?.let { stringResource(R.string.avg_value, it.first) }
                ?: if (lh == null && live) stringResource(R.string.no_fuel_data) else ""
            Tile(mod, Icons.Rounded.LocalGasStation, stringResource(R.string.t_consumption), main.first, main.second, note = avgTxt)
        }

        // Fuel level (PID 2F) – only when the car reports it
        vm.live[0x2F]?.let { fuel ->
            val v = fuel.value
            // The fuel value is captured when the lambda is built. The tile exists only while PID
            // 0x2F has a reading, and it alerts below 10 %.
            tiles += { mod ->
                Tile(mod, Icons.Rounded.WaterDrop, stringResource(R.string.pid_fuel_level), num(v, 0), "%", progress = (v / 100).toFloat(), alert = v < 10.0)
            }
        }

        // Oil temperature (PID 5C) – only when the car reports it (not every car supports it)
        vm.live[0x5C]?.let { oil ->
            val v = oil.value
            // The oil alert above 130 compares the unconverted value, just as the coolant alert
            // does.
            tiles += { mod -> Tile(mod, Icons.Rounded.OilBarrel, stringResource(R.string.pid_oil_temp), num(convert(Kind.TEMP, v, s), 0), unitOf(ctx, Kind.TEMP, s), alert = v > 130.0) }
        }

        // Tiles in a 2-column grid. Each row has one common HEIGHT (the tallest tile's),
        // so the tiles in a row are equally tall whatever their content.
        tiles.chunked(2).forEach { pair ->
            Row(
                Modifier.height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Each cell takes half the row and fills its height. Together with
                // IntrinsicSize.Min on the Row, this makes every cell as tall as the tallest one.
                pair.forEach { build -> build(Modifier.weight(1f).fillMaxHeight()) }
                // Four tiles are always added, plus up to two optional ones. With five, the last
                // row holds one tile, and this spacer keeps that tile at half width instead of
                // stretching it.
                if (pair.size == 1) Spacer(Modifier.weight(1f))
            }
        }

        // --- Bar of stored and pending codes ---
        val found = vm.stored.size + vm.pending.size
        // found adds the two lists' sizes as they stand. With any code present, the warning bar is
        // shown and tapping it calls onOpenErrors.
        if (found > 0) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(Brush.horizontalGradient(listOf(Pal.warn.copy(alpha = 0.16f), Pal.warn.copy(alpha = 0.04f))))
                    .border(1.dp, Pal.warn.copy(alpha = 0.45f), RoundedCornerShape(16.dp))
                    .bouncy(onClick = onOpenErrors)
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(Icons.Rounded.NotificationsActive, null, Modifier.size(22.dp), tint = Pal.warn)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    // found is passed both as the plural quantity and as the format argument.
                    Text(pluralStringResource(R.plurals.n_errors, found, found), color = Pal.text, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    Text(stringResource(R.string.tap_to_view), color = Pal.warnText, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                }
                Icon(Icons.AutoMirrored.Rounded.ArrowForwardIos, null, Modifier.size(16.dp), tint = Pal.warnText)
            }
        } else if (live && vm.lastScan > 0) {
            // The green bar needs no codes, a live connection and lastScan above zero. If any of
            // these fails, neither bar is drawn. This bar has no click handler.
            Row(
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(Pal.ok.copy(alpha = 0.08f))
                    .border(1.dp, Pal.ok.copy(alpha = 0.35f), RoundedCornerShape(16.dp))
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(Icons.Rounded.CheckCircle, null, Modifier.size(22.dp), tint = Pal.ok)
                Spacer(Modifier.width(12.dp))
                Text(stringResource(R.string.no_errors_short), color = Pal.okText, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }
        }
        // This adds 4 dp below the last item, on top of the column's 14 dp spacing.
        Spacer(Modifier.height(4.dp))
    }
}

/**
 * Every argument after unit is optional. A tile with no progress and no note ends in a 6 dp
 * spacer, so tiles keep a similar bottom edge.
 */
@Composable
internal fun Tile(
    modifier: Modifier, icon: ImageVector, title: String, value: String?, unit: String,
    progress: Float? = null, note: String = "", noteColor: Color = Pal.muted, alert: Boolean = false
) {
    val a = LocalAccent.current
    // alert turns the border, icon and value red together.
    DarkCard(modifier, border = if (alert) Pal.danger.copy(alpha = 0.60f) else Pal.line) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, null, Modifier.size(18.dp), tint = if (alert) Pal.danger else a.tint)
            Spacer(Modifier.width(8.dp))
            // The title is capped at one line, so long labels do not push the value down.
            Text(
                title, color = Pal.muted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                maxLines = 1, overflow = TextOverflow.Ellipsis
            )
        }
        Spacer(Modifier.height(8.dp))
        Text(
            buildAnnotatedString {
                // A null value shows a dash, and the unit is then left out even if one was given.
                append(value ?: "—")
                if (value != null && unit.isNotEmpty()) {
                    // The unit is appended with a leading space in a smaller, muted style. An
                    // empty unit adds nothing.
                    withStyle(SpanStyle(color = Pal.muted, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)) { append(" $unit") }
                }
            },
            color = if (alert) Pal.dangerText else Pal.text, fontSize = 28.sp, fontWeight = FontWeight.ExtraBold,
            maxLines = 1
        )
        Spacer(Modifier.height(8.dp))
        // progress wins over note. If a caller passes both, the note is not shown.
        when {
            // A null color leaves ProgressBar to pick its own color, while an alert passes the
            // danger color.
            progress != null -> ProgressBar(progress, color = if (alert) Pal.danger else null)
            // The note can be long — hence at most 2 lines + ellipsis.
            note.isNotEmpty() -> Text(
                note, color = noteColor, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                maxLines = 2, overflow = TextOverflow.Ellipsis
            )
            else -> Spacer(Modifier.height(6.dp))
        }
    }
}
