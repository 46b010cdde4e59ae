/*
 * Builds the connection screen, where the user picks a transport, chooses a paired device or a
 * Wi-Fi host and port, and then starts, cancels or skips a connection through ObdViewModel.
 * ConnectScreen reads the view model's connection state, device list, scan flag and active car on
 * each recomposition, and keeps only UI choices locally: the tab, the selected address and the
 * flags for the help, log and rename dialogs. Radar, TransportTab and DeviceRow draw parts of that
 * state, while WifiPanel writes host and port edits back through vm.updateSettings. The dialog
 * helpers split each AlertDialog's slots into small composables. Side effects run in
 * LaunchedEffect blocks: an auto-connect attempt followed by a scan, defaulting the selection when
 * the device list size changes, and leaving the screen when TestScript.skip is raised.
 */
package com.allelio.app

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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
import androidx.compose.material.icons.rounded.DirectionsCar
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.HelpOutline
import androidx.compose.material.icons.rounded.Memory
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Usb
import androidx.compose.material.icons.rounded.Wifi
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.allelio.desktop.Desk
import com.allelio.desktop.TestScript

/**
 * Renders the whole screen from vm state. onSkip is called both by the "without connection" button
 * and by the test-script skip flag, so the caller alone decides where to go next. Local state is
 * held with remember, so it survives recomposition but is lost when the screen leaves composition.
 */
@Composable
fun ConnectScreen(vm: ObdViewModel, onSkip: () -> Unit) {
    val a = LocalAccent.current
    // The starting tab follows the last saved connection kind. Only the exact string "WIFI" opens
    // the Wi-Fi tab; any other value, including an empty one, starts on PORT. remember has no key,
    // so later changes to the settings do not move the tab.
    var tab by remember { mutableStateOf(if (vm.settings.lastKind == "WIFI") ConnTab.WIFI else ConnTab.PORT) }
    // An empty saved address becomes null, which means nothing is selected. A saved address is
    // kept even when that device is not in the list, which is why canConnect checks that the
    // address is still in the list.
    var selected by remember { mutableStateOf(vm.settings.lastAddress.ifEmpty { null }) }
    var showHelp by remember { mutableStateOf(false) }
    var showLog by remember { mutableStateOf(false) }
    var renameCar by remember { mutableStateOf(false) }

    // One-shot "connect to last" when this screen is shown; scan if still idle.
    LaunchedEffect(Unit) {
        vm.autoConnect(true)
        // The check runs after autoConnect returns. If that call already moved conn out of IDLE or
        // started a scan, no second scan is started.
        if (vm.conn == ConnState.IDLE && !vm.scanning) vm.startScan()
    }

    // Default the selection to the first paired device when the list changes
    // and the current selection is missing. This only selects; it does not connect.
    LaunchedEffect(vm.devices.size) {
        // Keyed on the list size, so a change that swaps devices but keeps the count does not
        // rerun this. Example: saved address A and devices [B, C]. A is missing, so B is selected.
        // With an empty list the selection stays as it is.
        if (selected == null || vm.devices.none { it.address == selected }) {
            vm.devices.firstOrNull()?.let { selected = it.address }
        }
    }

    // Leave the screen when a test script raises the skip flag.
    LaunchedEffect(TestScript.skip.value) {
        if (TestScript.skip.value) {
            // The flag is cleared before onSkip so that a later raise fires again. Clearing it
            // changes the key and reruns the effect, which then reads false and does nothing.
            TestScript.skip.value = false
            onSkip()
        }
    }

    // CONNECTING and INIT both count as busy. While busy the radar sweeps, the main button becomes
    // Disconnect and demo mode is disabled.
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
            Text(stringResource(R.string.app_name), fontSize = 21.sp, fontWeight = FontWeight.ExtraBold,
                color = Pal.text, modifier = Modifier.weight(1f))
            IconSquare(Icons.Rounded.HelpOutline, stringResource(R.string.help), onClick = { showHelp = true })
        }

        // Radar + headline
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            // The sweep runs while scanning or busy. FAILED switches the radar to the warning
            // colour even when nothing is moving.
            Radar(active = vm.scanning || busy, failed = vm.conn == ConnState.FAILED)
            Spacer(Modifier.height(12.dp))
            Text(
                when (vm.conn) {
                    // A null connDevice gives an empty name in the connecting text; the line is
                    // still shown.
                    ConnState.CONNECTING -> stringResource(R.string.st_connecting, vm.connDevice?.name ?: "")
                    ConnState.INIT -> stringResource(R.string.st_init)
                    ConnState.FAILED -> stringResource(R.string.st_failed)
                    else -> stringResource(R.string.st_idle)
                },
                fontSize = 22.sp, fontWeight = FontWeight.Bold, color = Pal.text, textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(4.dp))
            Text(
                when {
                    // Branches are checked in order, so a non-empty stage wins over initStep. An
                    // initStep that is empty or "0" falls through to the general hint, and any
                    // other value is passed to protocolLabel.
                    vm.conn == ConnState.FAILED -> vm.connError
                    // Current init stage reported by the view model.
                    vm.conn == ConnState.INIT && vm.stage.isNotEmpty() -> vm.stage
                    vm.conn == ConnState.INIT && vm.initStep.isNotEmpty() && vm.initStep != "0" ->
                        stringResource(R.string.st_protocol, protocolLabel(vm.initStep))
                    else -> stringResource(R.string.st_hint)
                },
                fontSize = 14.sp, color = if (vm.conn == ConnState.FAILED) Pal.warnText else Pal.muted,
                textAlign = TextAlign.Center
            )
            // The log button appears only after a failure, and only when the view model reports
            // that it has a log.
            if (vm.conn == ConnState.FAILED && vm.hasLog) {
                TextButton(onClick = { showLog = true }) { Text(stringResource(R.string.conn_log)) }
            }
        }

        // Transport segmented control
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Pal.field)
                .border(1.dp, Pal.line, RoundedCornerShape(16.dp)).padding(4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top
        ) {
            // Picking the port tab also starts a rescan unless a scan is already running. The
            // Wi-Fi tab only switches the view.
            TransportTab(Icons.Rounded.Usb, "USB / Bluetooth", tab == ConnTab.PORT, Modifier.weight(1f)) {
                tab = ConnTab.PORT
                if (!vm.scanning) vm.startScan()
            }
            TransportTab(Icons.Rounded.Wifi, "Wi-Fi", tab == ConnTab.WIFI, Modifier.weight(1f)) { tab = ConnTab.WIFI }
        }

        when (tab) {
            ConnTab.PORT -> Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    SectionLabel(stringResource(R.string.pc_ports), Modifier.weight(1f))
                    // While scanning, a spinner replaces the refresh action, so this control
                    // cannot start a second scan.
                    if (vm.scanning) CircularProgressIndicator(Modifier.size(16.dp), color = a.tint, strokeWidth = 2.dp)
                    else Icon(Icons.Rounded.Refresh, stringResource(R.string.rescan), Modifier.size(28.dp)
                        .clip(CircleShape).bouncy(onClick = { vm.startScan() }).padding(3.dp), tint = a.tint)
                }
                // The empty-list card is held back during a scan, so an empty list in the middle
                // of a scan shows only the spinner.
                if (vm.devices.isEmpty() && !vm.scanning)
                    InfoCard(stringResource(R.string.pc_no_ports))
                // Tapping a row only changes the local selection. The connection starts from the
                // Connect button.
                vm.devices.forEach { d ->
                    DeviceRow(d, d.address == selected) { selected = d.address }
                }
                // Pairing is done in the OS Bluetooth settings.
                Text(stringResource(R.string.pair_hint), color = Pal.faint, fontSize = 12.sp,
                    modifier = Modifier.padding(horizontal = 4.dp))
                TextButton(onClick = { Desk.start("ms-settings:bluetooth") }) {
                    Text(stringResource(R.string.pc_bt_settings))
                }
            }
            ConnTab.WIFI -> WifiPanel(vm)
        }

        // Active car
        val car = vm.activeCar
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Pal.field)
                .border(1.dp, Pal.lineStrong, RoundedCornerShape(16.dp))
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Icons.Rounded.DirectionsCar, null, Modifier.size(24.dp), tint = Pal.warn)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(car?.name ?: stringResource(R.string.my_car), fontSize = 14.sp, fontWeight = FontWeight.Bold,
                    color = Pal.text, overflow = TextOverflow.Ellipsis, maxLines = 1)
                // A null car, a null VIN and an empty VIN all fall back to the unknown-VIN text.
                Text(car?.vin?.ifEmpty { stringResource(R.string.vin_unknown) } ?: stringResource(R.string.vin_unknown),
                    color = Pal.muted, fontSize = 13.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
            }
            // Renaming needs an existing car, so the edit action is hidden when no car is active.
            if (car != null)
                Icon(Icons.Rounded.Edit, stringResource(R.string.change), Modifier.size(44.dp).clip(CircleShape)
                    .bouncy(onClick = { renameCar = true }).padding(11.dp), tint = a.tint)
        }

        Spacer(Modifier.height(4.dp))

        // Connect / Disconnect
        if (busy) {
            // While busy, Disconnect takes the Connect button's place, so a new connect cannot be
            // started on top of one that is running.
            GlossButton(stringResource(R.string.disconnect), Modifier.fillMaxWidth(),
                style = BtnStyle.Ghost, onClick = { vm.disconnect() })
        } else {
            // On PORT the button is enabled only when the selection is in the current device list,
            // so a stale saved address disables it. On WIFI it is always enabled.
            val canConnect = when (tab) { ConnTab.PORT -> vm.devices.any { it.address == selected }; ConnTab.WIFI -> true }
            // A null selection, or one no longer in the list, does nothing on click. This backs up
            // the enabled check.
            GlossButton(stringResource(R.string.connect), Modifier.fillMaxWidth(), height = 58.dp,
                enabled = canConnect, onClick = {
                    when (tab) {
                        // Connect exactly the device picked from the visible paired list.
                        ConnTab.PORT -> selected?.let { adr -> vm.devices.find { it.address == adr }?.let { vm.connect(it) } }
                        // Wi-Fi connects to the host and port saved by WifiPanel.
                        ConnTab.WIFI -> vm.connectWifi()
                    }
                })
        }

        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            // Demo mode is blocked while busy. The skip button stays enabled in every state.
            TextButton(onClick = { vm.connectDemo() }, enabled = !busy) { Text(stringResource(R.string.demo_mode)) }
            TextButton(onClick = onSkip) { Text(stringResource(R.string.without_connection)) }
        }
    }

    if (showHelp) {
        AlertDialog(onDismissRequest = { showHelp = false }, confirmButton = { TextButton({ showHelp = false }) { Text(stringResource(R.string.ok)) } },
            title = { Text(stringResource(R.string.help_title)) }, text = { Text(stringResource(R.string.help_text)) })
    }
    if (showLog) LogDialog(vm, onDismiss = { showLog = false })
    // onDone renames by the id of the current active car and then closes the dialog. If the active
    // car goes away, nothing is drawn, although the renameCar flag stays set.
    if (renameCar) {
        vm.activeCar?.let { c ->
            NameDialog(stringResource(R.string.car_name), c.name,
                onDismiss = { renameCar = false },
                onDone = { vm.renameCar(c.id, it); renameCar = false })
        }
    }
}

// ── Pieces ───────────────────────────────────────────────────────────────────

/* ---------- HERO RADAR ---------- */
@Composable
private fun Radar(active: Boolean, failed: Boolean) {
    val accent = LocalAccent.current
    // One infinite transition drives two values. angle goes from 0 to 360 linearly over 2400 ms
    // and restarts, so it makes one full turn every 2.4 s. pulse swings between 0.92 and 1 over
    // 1200 ms and back.
    val t = rememberInfiniteTransition(label = "radar")
    val angle by t.animateFloat(0f, 360f,
        infiniteRepeatable(tween(2400, easing = LinearEasing)), label = "angle")
    val pulse by t.animateFloat(0.92f, 1f,
        infiniteRepeatable(animation = tween(1200), repeatMode = RepeatMode.Reverse), label = "pulse")
    // failed replaces the accent for the rings, sweep, glow and core border.
    val color = if (failed) Pal.warn else accent.tint

    // Ring radii are max/3, 2max/3 and max, where max is half the smaller side. Their alphas are
    // 0.15, 0.20 and 0.25 from inner to outer. The two lines at 0.14 alpha form a cross through
    // the centre.
    Box(Modifier.size(170.dp), contentAlignment = Alignment.Center) {
        // Rings + sweep
        Canvas(Modifier.fillMaxSize(), onDraw = {
            val c = center; val max = size.minDimension / 2f
            for (i in 1..3) drawCircle(color.copy(alpha = 0.10f + i * 0.05f), max * i / 3f, c, style = Stroke(1.dp.toPx()))
            drawLine(color.copy(alpha = 0.14f), Offset(c.x - max, c.y), Offset(c.x + max, c.y), strokeWidth = 1.dp.toPx())
            drawLine(color.copy(alpha = 0.14f), Offset(c.x, c.y - max), Offset(c.x, c.y + max), strokeWidth = 1.dp.toPx())
            if (active) rotate(angle, c) {
                // The wedge spans 64 degrees from the rotated zero direction and is filled to the
                // centre because useCenter is true. Its bounds are the outer ring's square, so it
                // reaches the outer ring.
                drawArc(color.copy(alpha = 0.45f), 0f, 64f, true, topLeft = Offset(c.x - max, c.y - max), size = Size(max*2, max*2))
                // The bright line lies on the wedge's 0-degree edge and turns with it.
                drawLine(color, c, Offset(c.x + max, c.y), strokeWidth = 2.dp.toPx())
            }
        })
        // The core pulses only while active; otherwise it stays at 86 dp. Example: pulse 0.92
        // gives 86 * 0.92 = 79.12 dp.
        val coreScale = if (active) pulse else 1f
        Box(Modifier.size((86 * coreScale).dp)
            .shadow(24.dp, CircleShape, ambientColor = color, spotColor = color)
            .clip(CircleShape)
            .background(Brush.radialGradient(listOf(Color(0xFF2A3E63), Pal.surface)))
            .border(1.dp, color.copy(alpha = 0.5f), CircleShape),
            contentAlignment = Alignment.Center) {
            Icon(Icons.Rounded.DirectionsCar, null, Modifier.size(44.dp), tint = accent.soft)
        }
    }
}

// The TransportTab composable draws one selectable tab with an icon and a label.
@Composable
private fun TransportTab(icon: ImageVector, label: String, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    val accent = LocalAccent.current
    val shape = RoundedCornerShape(12.dp)
    // Unselected tabs use a fully transparent gradient, so the segmented control's field colour
    // shows through.
    val bg = if (selected) Brush.verticalGradient(listOf(Color(0xFF213456), Color(0xFF18273F)))
    else Brush.verticalGradient(listOf(Color.Transparent, Color.Transparent))
    Row(
        modifier.height(44.dp).clip(shape).background(bg)
            .bouncy(role = Role.Tab, onClick = onClick),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, Modifier.size(17.dp), tint = if (selected) accent.tint else Pal.muted)
        Spacer(Modifier.width(6.dp))
        Text(label, color = if (selected) Pal.text else Pal.muted, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Draws one selectable device entry. The rows act as a radio group, and selected decides the
 * highlight gradient, the border and the icon tint.
 */
@Composable
private fun DeviceRow(d: FoundDevice, selected: Boolean, onClick: () -> Unit) {
    val a = LocalAccent.current
    // The transport is inferred from the name alone. A name starting with "Bluetooth", matched
    // case-sensitively, gets the Bluetooth icon; every other name gets the USB icon.
    val bt = d.name.startsWith("Bluetooth")
    val shape = RoundedCornerShape(16.dp)
    Row(
        Modifier.fillMaxWidth().clip(shape)
            .background(
                if (selected) Brush.verticalGradient(listOf(a.tint.copy(alpha = 0.13f), a.tint.copy(alpha = 0.04f)))
                else Brush.verticalGradient(listOf(Color(0xFF111A2C), Color(0xFF111A2C))),
            )
            .border(1.dp, if (selected) a.tint.copy(alpha = 0.6f) else Pal.line, shape)
            .bouncy(role = Role.RadioButton, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(40.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(Color(0xFF13213A)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                if (bt) Icons.Rounded.Bluetooth else Icons.Rounded.Usb,
                null,
                Modifier.size(20.dp),
                tint = if (selected) a.tint else Pal.muted,
            )
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(d.name, color = Pal.text, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(d.address, color = Pal.muted, fontSize = 12.sp, maxLines = 1)
        }
    }
}

// Wi-Fi adapter settings: host and port fields plus a shortcut to the system Wi-Fi settings.
@Composable
private fun WifiPanel(vm: ObdViewModel) {
    // Both fields are read from settings once. remember has no key, so settings changed elsewhere
    // while the panel is shown do not refresh the text.
    val host = remember { mutableStateOf(vm.settings.wifiHost) }
    // The port is kept as text so the field can be empty or half-typed without holding a valid
    // number.
    val port = remember { mutableStateOf(vm.settings.wifiPort.toString()) }

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(
            stringResource(R.string.wifi_hint),
            color = Pal.muted,
            fontSize = 14.sp,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Every keystroke is written straight to the settings (trimmed).
            OutlinedTextField(
                value = readHost(host),
                onValueChange = { applyHost(vm, host, it) },
                modifier = Modifier.weight(2f),
                label = { Text(stringResource(R.string.ip_address)) },
                singleLine = true,
            )
            // The port text is kept apart from the settings so empty input stays editable. The
            // setting changes only when the text parses as an Int, so "" keeps the last valid port.
            OutlinedTextField(
                value = readPort(port),
                onValueChange = { v -> applyPort(vm, port, v) },
                modifier = Modifier.weight(1f),
                label = { Text(stringResource(R.string.port)) },
                singleLine = true,
            )
        }
        // Opens the Windows Wi-Fi settings page.
        TextButton(onClick = { Desk.start("ms-settings:network-wifi") }) {
            Text(stringResource(R.string.open_wifi_settings))
        }
    }
}

// IP address text field
private fun readHost(host: MutableState<String>): String = host.value
/**
 * These accessors only read and write the field's MutableState. Setting value triggers
 * recomposition of the text field that reads it.
 */
private fun writeHost(host: MutableState<String>, value: String) { host.value = value }

private fun readPort(port: MutableState<String>): String = port.value
private fun writePort(port: MutableState<String>, value: String) { port.value = value }

/**
 * The field keeps exactly what was typed, while settings receive the trimmed value. A host typed
 * with a trailing space is therefore saved without it.
 */
private fun applyHost(vm: ObdViewModel, host: MutableState<String>, text: String) {
    writeHost(host, text)
    vm.updateSettings { s -> s.copy(wifiHost = text.trim()) }
}

private fun applyPort(vm: ObdViewModel, port: MutableState<String>, v: String) {
    // digits only, at most 5 characters
    val digits = v.filter { it.isDigit() }.take(5)
    writePort(port, digits)
    // Parsing the stored text keeps the saved value in step with what the field shows. Leading
    // zeros drop out: "0080" saves 80.
    val p = readPort(port).toIntOrNull()
    if (p != null) vm.updateSettings { it.copy(wifiPort = p) }
}

/**
 * Full-width card with muted text. Here it is used when no ports are found.
 */
@Composable
fun InfoCard(text: String) {
    DarkCard(Modifier.fillMaxWidth()) {
        infoCardBody(text)
    }
}

/**
 * Full-width card that pairs a message with an outlined button. The button's click goes straight
 * to onClick.
 */
@Composable
fun ActionCard(text: String, button: String, onClick: () -> Unit) {
    DarkCard(Modifier.fillMaxWidth()) {
        actionCardBody(text, button, onClick)
    }
}

/**
 * Shows the connection log, with a button that copies it to the clipboard.
 */
@Composable
fun LogDialog(vm: ObdViewModel, onDismiss: () -> Unit) {
    val clip = LocalClipboardManager.current
    // The log is read once, when the dialog first composes. The shown and copied text is therefore
    // a snapshot that does not change while the dialog is open.
    val text = remember { vm.connectionLog() }
    // The toast text is resolved here, in composable scope, because the click lambda that shows it
    // is not composable.
    val copied = stringResource(R.string.pc_copied)
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { logDialogCopyButton(clip, copied, text) },
        dismissButton = { logDialogCloseButton(onDismiss) },
        title = { Text(stringResource(R.string.conn_log)) },
        // The body has a fixed height and scrolls, so a long log scrolls inside the dialog
        // instead of making it taller.
        text = { logDialogBody(text) })
}

/** Prompt for a name, starting from [initial]. */
@Composable
fun NameDialog(title: String, initial: String, onDismiss: () -> Unit, onDone: (String) -> Unit) {
    // Editing starts from initial and stays local to the dialog. Nothing reaches the caller until
    // Save passes the current text to onDone.
    val text = remember { mutableStateOf(initial) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { nameDialogConfirm(onDone, text) },
        dismissButton = { nameDialogCancel(onDismiss) },
        title = { nameDialogTitle(title) },
        text = { nameDialogField(text) })
}

// Composable bodies used by the info and action cards and by the log and name dialogs.
@Composable
private fun ColumnScope.infoCardBody(text: String) {
    Text(text, color = Pal.muted, fontSize = 14.sp)
}

@Composable
private fun ColumnScope.actionCardBody(text: String, button: String, onClick: () -> Unit) {
    Text(text, color = Pal.text, fontSize = 14.sp)
    Spacer(Modifier.height(10.dp))
    // Outlined style at 48 dp, lower than the 58 dp Connect button on the screen.
    GlossButton(button, Modifier.fillMaxWidth(), style = BtnStyle.Outline, height = 48.dp, onClick = onClick)
}

@Composable
private fun logDialogCopyButton(clip: ClipboardManager, copied: String, text: String) {
    // The click lambda is remembered per clipboard manager and message. It puts the log text on
    // the clipboard as an AnnotatedString and then shows the copied toast.
    val onCopy = remember(clip, copied) {
        { clip.setText(AnnotatedString(text)); Desk.toast(copied) }
    }
    TextButton(onClick = onCopy) { copyButtonLabel() }
}

@Composable
private fun logDialogCloseButton(onDismiss: () -> Unit) {
    TextButton(onClick = onDismiss) { dismissLabel() }
}

@Composable
private fun logDialogBody(text: String) {
    Text(
        text,
        modifier = Modifier.fillMaxWidth().height(380.dp).verticalScroll(rememberScrollState()),
        fontSize = 11.sp, fontFamily = FontFamily.Monospace, lineHeight = 14.sp,
    )
}

@Composable
private fun nameDialogConfirm(onDone: (String) -> Unit, textState: MutableState<String>) {
    // The lambda reads textState.value at click time, so Save delivers the latest edit even though
    // the lambda is rebuilt only when onDone changes.
    val onConfirm = remember(onDone) { { onDone(textState.value) } }
    TextButton(onClick = onConfirm) { confirmLabel() }
}

@Composable
private fun nameDialogCancel(onDismiss: () -> Unit) {
    TextButton(onClick = onDismiss) { cancelLabel() }
}

@Composable
private fun nameDialogTitle(title: String) { Text(title) }

// Names are capped at 40 characters.
private fun nameDialogFieldChange(textState: MutableState<String>, text: String) {
    // Longer input, typed or pasted, is cut rather than rejected. Example: 45 characters keep the
    // first 40.
    textState.value = text.take(40)
}

@Composable
private fun nameDialogField(textState: MutableState<String>) {
    val s = textState.value
    // The change handler is remembered once and writes through nameDialogFieldChange, so every
    // edit is capped at 40 characters before the field shows it.
    val onChange = remember { { value: String -> nameDialogFieldChange(textState, value) } }
    OutlinedTextField(value = s, onValueChange = onChange, singleLine = true)
}

// Button labels of the log and name dialogs.
@Composable
private fun copyButtonLabel() { Text(stringResource(R.string.pc_copy)) }

@Composable
private fun dismissLabel() { Text(stringResource(R.string.ok)) }

@Composable
private fun confirmLabel() { Text(stringResource(R.string.save)) }

@Composable
private fun cancelLabel() { Text(stringResource(R.string.cancel)) }
