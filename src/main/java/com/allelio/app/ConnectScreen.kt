package com.allelio.app

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Bluetooth
import androidx.compose.material.icons.rounded.BluetoothConnected
import androidx.compose.material.icons.rounded.Cable
import androidx.compose.material.icons.rounded.DirectionsCar
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.Error
import androidx.compose.material.icons.rounded.HelpOutline
import androidx.compose.material.icons.rounded.Memory
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Usb
import androidx.compose.material.icons.rounded.Wifi
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.allelio.desktop.Desk
import com.allelio.desktop.TestScript

@Composable
fun ConnectScreen(vm: ObdViewModel, onSkip: () -> Unit) {
    val a = LocalAccent.current
    // Only the exact value "WIFI" opens the Wi-Fi tab. Any other value, including empty, opens
    // PORT.
    var tab by remember { mutableStateOf(if (vm.settings.lastKind == "WIFI") ConnTab.WIFI else ConnTab.PORT) }
    // An empty saved address becomes null, so "no selection" has a single representation.
    var selected by remember { mutableStateOf(vm.settings.lastAddress.ifEmpty { null }) }
    var showHelp by remember { mutableStateOf(false) }
    var showLog by remember { mutableStateOf(false) }
    var renameCar by remember { mutableStateOf(false) }

    // One-shot "connect to last" when this screen is shown; scan if still idle.
    LaunchedEffect(Unit) {
        vm.autoConnect(true)
        // The scan is skipped when autoConnect has already moved conn off IDLE or a scan is
        // running.
        if (vm.conn == ConnState.IDLE && !vm.scanning) vm.startScan()
    }

    // Default the selection to the first paired device when the list changes
    // and the current selection is missing. This only selects; it does not connect.
    LaunchedEffect(vm.devices.size) {
        // This is keyed on the list size only, so a device list replaced by one of the same length
        // does not rerun this default.
        if (selected == null || vm.devices.none { it.address == selected }) {
            // With an empty list the old selection is kept. canConnect is then false because that
            // address is not in the list.
            vm.devices.firstOrNull()?.let { selected = it.address }
        }
    }

    // Leave the screen when a test script raises the skip flag.
    LaunchedEffect(TestScript.skip.value) {
        if (TestScript.skip.value) {
            // The flag is cleared before leaving so the screen does not skip again when shown
            // next. The effect reruns on the new false value and does nothing.
            TestScript.skip.value = false
            onSkip()
        }
    }

    // FAILED is not busy, so after a failure the Connect button and the demo button come back.
    val busy = vm.conn == ConnState.CONNECTING || vm.conn == ConnState.INIT

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // Header
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(38.dp)
                    .shadow(10.dp, RoundedCornerShape(12.dp), ambientColor = a.mid, spotColor = a.mid)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Brush.linearGradient(listOf(a.light, a.dark))),
                contentAlignment = Alignment.Center
            ) { Icon(Icons.Rounded.Memory, null, Modifier.size(22.dp), Color.White) }
            Spacer(Modifier.width(10.dp))
            Text(stringResource(R.string.app_title), fontSize = 21.sp, fontWeight = FontWeight.ExtraBold,
                color = Pal.text, modifier = Modifier.weight(1f))
            IconSquare(Icons.Rounded.HelpOutline, stringResource(R.string.radar_help), onClick = { showHelp = true })
        }

        // Radar + headline
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            Radar(active = vm.scanning || busy, error = vm.conn == ConnState.FAILED)
            Spacer(Modifier.height(12.dp))
            Text(
                when (vm.conn) {
                    // A null device name shows as an empty string in the message.
                    ConnState.CONNECTING -> stringResource(R.string.radar_connecting, vm.connDevice?.name ?: "")
                    ConnState.INIT -> stringResource(R.string.radar_init)
                    ConnState.FAILED -> stringResource(R.string.radar_failed)
                    else -> stringResource(R.string.radar_title)
                },
                fontSize = 22.sp, fontWeight = FontWeight.Bold, color = Pal.text, textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(4.dp))
            Text(
                when {
                    // Branch order matters: FAILED shows the error first, then a non-empty stage,
                    // then initStep. An initStep of "0" counts as no step.
                    vm.conn == ConnState.FAILED -> vm.connError
                    // Current init stage reported by the view model.
                    vm.conn == ConnState.INIT && vm.stage.isNotEmpty() -> vm.stage
                    vm.conn == ConnState.INIT && vm.initStep.isNotEmpty() && vm.initStep != "0" ->
                        stringResource(R.string.conn_init_step, protocolLabel(vm.initStep))
                    else -> stringResource(R.string.radar_hint)
                },
                fontSize = 14.sp, color = if (vm.conn == ConnState.FAILED) Pal.warnText else Pal.muted,
                textAlign = TextAlign.Center
            )
            // The log button appears only for a failure that left a log behind.
            if (vm.conn == ConnState.FAILED && vm.hasLog) {
                TextButton(onClick = { showLog = true }) { Text(stringResource(R.string.conn_show_log)) }
            }
        }

        // Transport segmented control
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Pal.field)
                .border(1.dp, Pal.line, RoundedCornerShape(16.dp)).padding(4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top
        ) {
            TransportTab(Icons.Rounded.Usb, "USB / Bluetooth", tab == ConnTab.PORT, Modifier.weight(1f)) { tab = ConnTab.PORT }
            TransportTab(Icons.Rounded.Wifi, "Wi-Fi", tab == ConnTab.WIFI, Modifier.weight(1f)) { tab = ConnTab.WIFI }
        }

        when (tab) {
            ConnTab.PORT -> Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    SectionLabel(stringResource(R.string.sect_paired), Modifier.weight(1f))
                    if (vm.scanning) CircularProgressIndicator(Modifier.size(16.dp), color = a.tint, strokeWidth = 2.dp)
                    else Icon(Icons.Rounded.Refresh, stringResource(R.string.ic_scan), Modifier.size(28.dp)
                        .clip(CircleShape).bouncy(onClick = { vm.startScan() }).padding(3.dp), tint = a.tint)
                }
                // The empty-list card is hidden while scanning, so only the spinner shows during a
                // scan.
                if (vm.devices.isEmpty() && !vm.scanning)
                    InfoCard(stringResource(R.string.no_paired))
                vm.devices.forEach { d ->
                    DeviceRow(d, d.address == selected) { selected = d.address }
                }
                // Pairing is done in the OS Bluetooth settings.
                Text(stringResource(R.string.pair_hint), color = Pal.faint, fontSize = 12.sp,
                    modifier = Modifier.padding(horizontal = 4.dp))
                // The ms-settings: URI opens the Bluetooth page of the Windows settings app.
                TextButton(onClick = { Desk.start("ms-settings:bluetooth") }) {
                    Text(stringResource(R.string.pair_settings))
                }
            }
            ConnTab.WIFI -> WifiPanel(vm)
        }

        // Active car
        val car = vm.activeCar
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Pal.field)
                .border(1.dp, Color(0x38A0B4D2), RoundedCornerShape(16.dp))
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Icons.Rounded.DirectionsCar, null, Modifier.size(24.dp), tint = Pal.warn)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(car?.name ?: stringResource(R.string.unknown), fontSize = 14.sp, fontWeight = FontWeight.Bold,
                    color = Pal.text, overflow = TextOverflow.Ellipsis, maxLines = 1)
                // A null car, a null VIN and an empty VIN all show vin_unknown.
                Text(car?.vin?.ifEmpty { stringResource(R.string.vin_unknown) } ?: stringResource(R.string.vin_unknown),
                    color = Pal.muted, fontSize = 13.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
            }
            if (car != null)
                Icon(Icons.Rounded.Edit, stringResource(R.string.change), Modifier.size(44.dp).clip(CircleShape)
                    .bouncy(onClick = { renameCar = true }).padding(11.dp), tint = a.tint)
        }

        Spacer(Modifier.height(4.dp))

        // Connect / Disconnect
        if (busy) {
            // While busy the Disconnect button replaces Connect, so the two never show together.
            GlossButton(stringResource(R.string.disconnect), Modifier.fillMaxWidth(),
                style = BtnStyle.Ghost, onClick = { vm.disconnect() })
        } else {
            // On PORT the button is enabled only when the selection is in the current device list,
            // so a stale saved address disables it. On WIFI it is always enabled because the host
            // has a fallback.
            val canConnect = when (tab) { ConnTab.PORT -> vm.devices.any { it.address == selected }; ConnTab.WIFI -> true }
            GlossButton(stringResource(R.string.connect), Modifier.fillMaxWidth(), height = 58.dp,
                enabled = canConnect, onClick = {
                    when (tab) {
                        // Connect exactly the device picked from the visible paired list.
                        ConnTab.PORT -> selected?.let { adr -> vm.devices.find { it.address == adr }?.let { vm.connectBluetooth(it) } }
                        ConnTab.WIFI -> {
                            // The Wi-Fi connect reads the saved settings.lastHost and lastPort,
                            // not the kIp and kPortStr fields shown in WifiPanel. An empty saved
                            // host falls back to 192.168.0.10.
                            val h = vm.settings.lastHost.ifEmpty { "192.168.0.10" }
                            vm.connectWifi(h, vm.settings.lastPort)
                        }
                    }
                })
        }

        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            // Demo is disabled while connecting or initialising. Skip is always available.
            TextButton(onClick = { vm.connectDemo() }, enabled = !busy) { Text(stringResource(R.string.demo_btn)) }
            TextButton(onClick = onSkip) { Text(stringResource(R.string.skip)) }
        }
    }

    if (showHelp) {
        AlertDialog(onDismissRequest = { showHelp = false }, confirmButton = { TextButton({ showHelp = false }) { Text(stringResource(R.string.ok)) } },
            title = { Text(stringResource(R.string.radar_help)) }, text = { Text(stringResource(R.string.radar_help_body)) })
    }
    if (showLog) LogDialog(vm, onDismiss = { showLog = false })
    if (renameCar) {
        // The dialog shows only while an active car exists. renameCar stays true if the car goes
        // away, so the dialog reopens when one returns.
        vm.activeCar?.let { c ->
            NameDialog(stringResource(R.string.save_this_car), c.name,
                onDismiss = { renameCar = false },
                onConfirm = { vm.renameCar(c.id, it); renameCar = false })
        }
    }
}

// ── Pieces ───────────────────────────────────────────────────────────────────

@Composable
private fun Radar(active: Boolean, error: Boolean) {
    val a = LocalAccent.current
    val tr = rememberInfiniteTransition()
    val p1 by tr.animateFloat(0f, 1f, infiniteRepeatable(tween(2400, easing = LinearEasing), RepeatMode.Restart))
    val p2 by tr.animateFloat(0f, 1f, infiniteRepeatable(tween(2400, 0, LinearEasing), RepeatMode.Restart))
    val p3 by tr.animateFloat(0f, 1f, infiniteRepeatable(tween(2400, 0, LinearEasing), RepeatMode.Restart))
    Box(Modifier.size(132.dp), contentAlignment = Alignment.Center) {
        // The error state takes precedence over active, so no rings are drawn after a failure even
        // while scanning.
        if (error) {
            Box(Modifier.size(96.dp).clip(CircleShape).background(Pal.warn12).border(2.dp, Pal.warn70, CircleShape), contentAlignment = Alignment.Center) {
                Icon(Icons.Rounded.Error, null, Modifier.size(46.dp), tint = Pal.warn)
            }
        } else {
            // Each ring grows from 1x to 2.75x and fades from alpha 1 to 0 over 2400 ms. At p =
            // 0.5 a ring is 96 × 1.875 = 180 dp wide at alpha 0.5. Scaling is a draw transform, so
            // the 132 dp box keeps its size.
            if (active) listOf(p1, p2, p3).forEach { p ->
                Box(Modifier.size(96.dp).scale(1 + p * 1.75f).alpha(1 - p).clip(CircleShape).border(1.5.dp, a.tint))
            }
            Box(Modifier.size(96.dp).clip(CircleShape)
                .background(Brush.radialGradient(listOf(a.mid.copy(alpha = 0.45f), a.mid.copy(alpha = 0.12f))))
                .border(1.5.dp, a.tint.copy(alpha = 0.7f), CircleShape), contentAlignment = Alignment.Center) {
                Icon(Icons.Rounded.Bluetooth, null, Modifier.size(44.dp), tint = Pal.text)
            }
        }
    }
}

@Composable
private fun TransportTab(icon: ImageVector, label: String, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    val a = LocalAccent.current
    // Both branches use a Brush so one background call serves both. Clip comes before bouncy so
    // the press area is rounded. Padding after bouncy keeps the padding inside the clickable area.
    val bar = Modifier.clip(RoundedCornerShape(12.dp))
        .background(if (selected) Brush.horizontalGradient(listOf(a.mid, a.dark)) else Brush.linearGradient(listOf(Color.Transparent, Color.Transparent)))
        .bouncy(onClick = onClick).padding(vertical = 12.dp)
    Row(bar.then(modifier), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, Modifier.size(20.dp), tint = if (selected) Color.White else Pal.muted)
        Spacer(Modifier.width(8.dp))
        Text(label, fontSize = 15.sp, fontWeight = FontWeight.Bold, color = if (selected) Color.White else Pal.muted)
    }
}

@Composable
private fun DeviceRow(d: FoundDevice, selected: Boolean, onClick: () -> Unit) {
    val a = LocalAccent.current
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
            .background(if (selected) a.mid.copy(alpha = 0.12f) else Pal.field)
            .border(1.dp, if (selected) a.tint else Pal.line, RoundedCornerShape(16.dp))
            .bouncy(onClick = onClick).padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Classic devices get the plain Bluetooth icon. Any other device gets BluetoothConnected
        // with the BLE label.
        Icon(if (d.classic) Icons.Rounded.Bluetooth else Icons.Rounded.BluetoothConnected, null,
            Modifier.size(22.dp), tint = if (selected) a.tint else Pal.muted)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(d.name.ifEmpty { stringResource(R.string.unknown) }, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                    color = Pal.text, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, false))
                if (selected) { Spacer(Modifier.width(8.dp)); Pill(stringResource(R.string.selected_badge), a.tint) }
            }
            Text(
                if (d.classic) stringResource(R.string.device_classic) else stringResource(R.string.device_ble),
                color = Pal.muted, fontSize = 13.sp
            )
        }
    }
}

@Composable
private fun WifiPanel(vm: ObdViewModel) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(stringResource(R.string.wifi_hint), color = Pal.muted, fontSize = 13.sp)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Box(Modifier.weight(1f)) {
                // The decimal keyboard allows dotted IPv4 input. The text itself is not filtered.
                MsField(vm.kIp, { vm.kIp = it }, stringResource(R.string.host),
                            leadingIcon = Icons.Rounded.Wifi, keyboardType = KeyboardType.Decimal)
            }
            Box(Modifier.width(110.dp)) {
                // Non-digits are dropped from every edit, including pasted text. An empty value is
                // still possible.
                MsField(vm.kPortStr, { vm.kPortStr = it.filter { ch -> ch.isDigit() } }, stringResource(R.string.port),
                    leadingIcon = Icons.Rounded.Cable, keyboardType = KeyboardType.Number)
            }
        }
    }
}
