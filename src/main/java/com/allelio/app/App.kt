/*
 * Chooses what fills the app window: the connect screen, a full-screen overlay named by a string
 * key, or a tabbed layout with a quick connect/scan bar and bottom navigation, with the alarm
 * banner drawn over all of them. The navigation state (showConnect, tab and sub) lives in
 * rememberSaveable inside AlleLioApp and is changed only through the lambdas passed down to each
 * screen. The view model's connection state feeds this in two ways: reaching CONNECTED hides the
 * connect screen, and QuickBar and NotConnectedBanner pick their controls from it. A screen jump
 * posted in OpenScreen.request is read once and then cleared.
 */
package com.allelio.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowForwardIos
import androidx.compose.material.icons.rounded.Bluetooth
import androidx.compose.material.icons.rounded.LinkOff
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Screen priority is fixed by the when below: the connect screen wins over any overlay, the "hud"
 * key wins over other overlay keys, and the tabs show only when both are off.
 */
@Composable
fun AlleLioApp(vm: ObdViewModel) {
    val ctx = LocalContext.current
    // Started once with key Unit, so events are collected for as long as AlleLioApp stays
    // composed and collection is cancelled when it leaves.
    LaunchedEffect(Unit) { vm.events.collect(ToastCollector(ctx)) }

    // Keep the screen awake only when the user asked for it and a vehicle is connected.
    val view = LocalView.current
    val connected = vm.conn == ConnState.CONNECTED
    val keepOn = vm.settings.keepScreenOn && connected
    // Keyed on keepOn, so each change first runs onDispose, which clears the flag, and then sets
    // the new value; leaving composition always leaves the flag false.
    DisposableEffect(keepOn) {
        view.keepScreenOn = keepOn
        onDispose { view.keepScreenOn = false }
    }

    // Which screen we're on. Connect shows first.
    var showConnect by rememberSaveable { mutableStateOf(true) }
    // Tab starts on DASH, and like the other two values it survives configuration changes because
    // it is saved.
    var tab by rememberSaveable { mutableStateOf(Tab.DASH) }
    // Null means no overlay; any non-null string is an overlay key, with "hud" handled on its own
    // and every other key passed to SubScreen.
    var sub by rememberSaveable { mutableStateOf<String?>(null) }

    // When connection completes, leave the connect screen.
    LaunchedEffect(vm.conn) {
        // Only ever sets false, so a later drop of the connection does not bring the connect
        // screen back by itself.
        if (vm.conn == ConnState.CONNECTED) showConnect = false
    }

    // Follow a requested screen jump. Cleared after use so navigating away
    // is not immediately undone.
    LaunchedEffect(OpenScreen.request) {
        // Because the effect is keyed on the request, clearing it relaunches the effect, and that
        // run returns here at once.
        val req = OpenScreen.request ?: return@LaunchedEffect
        showConnect = false
        sub = req
        OpenScreen.request = null
    }

    // System back steps out of these overlays instead of closing the app.
    BackHandler(enabled = sub != null) { sub = null }
    // The two handlers are never enabled together; on the connect screen, or on DASH with no
    // overlay, neither is enabled and back falls through to the system.
    BackHandler(enabled = sub == null && !showConnect && tab != Tab.DASH) { tab = Tab.DASH }

    Box(Modifier.fillMaxSize().screenBackground(), contentAlignment = Alignment.TopStart) {
        when {
            showConnect -> ConnectScreen(vm, onSkip = { showConnect = false })
            sub == "hud" -> HudScreen(vm, onClose = { sub = null })
            // The !! is needed because sub is a delegated var and cannot be smart-cast; the when
            // branch above has already ruled out null.
            sub != null -> SubScreen(sub!!, vm, onBack = { sub = null }, onOpen = { sub = it })
            else -> Column(Modifier.fillMaxSize()) {
                Box(Modifier.weight(1f).fillMaxWidth()) {
                    when (tab) {
                        // Each onConnect lambda reopens the connect screen and also calls
                        // vm.dismissError().
                        Tab.DASH -> DashboardScreen(vm,
                            onConnect = { showConnect = true; vm.dismissError() },
                            onOpenErrors = { tab = Tab.ERRORS },
                            onOpenCar = { sub = "carinfo" })
                        Tab.ERRORS -> ErrorsScreen(vm, onConnect = { showConnect = true; vm.dismissError() })
                        Tab.SENSORS -> SensorsScreen(vm, onConnect = { showConnect = true; vm.dismissError() })
                        Tab.TRIP -> TripScreen(vm)
                        Tab.MORE -> MoreScreen(vm, onConnect = { showConnect = true; vm.dismissError() }, onOpen = { sub = it })
                    }
                }
                // Connect + scan live on every tab so re-reading codes never needs a trip
                // to the dashboard first.
                QuickBar(vm, onNeedConnectScreen = { showConnect = true; vm.dismissError() },
                    onScan = { tab = Tab.ERRORS })
                // The badge count adds both lists, so 2 stored and 1 pending codes show 3 on the
                // ERRORS tab.
                BottomNav(tab, errorCount = vm.stored.size + vm.pending.size) { tab = it }
            }
        }

        // The alarm banner floats over whatever is showing.
        AlarmBanner(vm, Modifier.align(Alignment.TopCenter).statusBarsPadding())
    }
}

/**
 * Bottom tab bar that reports taps through onTab and leaves the selected tab to the caller;
 * errorCount feeds only the badge on the ERRORS tab.
 */
@Composable
fun BottomNav(current: Tab, errorCount: Int, onTab: (Tab) -> Unit) {
    val a = LocalAccent.current
    Column(Modifier.fillMaxWidth().background(Color(0xEB0A0F1A))) {
        // Hairline top border.
        Box(Modifier.fillMaxWidth().height(1.dp).background(Color(0x1FA0B4D2)))
        Row(
            Modifier.fillMaxWidth().navigationBarsPadding()
                .padding(horizontal = 8.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.SpaceAround,
        ) {
            // One equal-weight item per Tab entry, laid out in declaration order.
            Tab.entries.forEach { t ->
                val sel = t == current
                Column(
                    Modifier.weight(1f).clip(RoundedCornerShape(14.dp))
                        .bouncy(role = Role.Tab) { onTab(t) }.padding(vertical = 6.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The selected tab gets a 56 by 30 dp pill filled with the accent tint at 15%
                    // alpha; unselected tabs keep a transparent pill of the same size so the icons
                    // don't shift.
                    Box(
                        Modifier.size(56.dp, 30.dp).clip(RoundedCornerShape(15.dp))
                            .background(if (sel) a.tint.copy(alpha = 0.15f) else Color.Transparent),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(t.icon, contentDescription = null, modifier = Modifier.size(23.dp),
                            tint = if (sel) a.tint else Pal.faint)
                        // The badge shows only on ERRORS and only for a positive count; zero hides
                        // it.
                        if (t == Tab.ERRORS && errorCount > 0) {
                            Box(
                                Modifier.align(Alignment.TopEnd).offset(x = (-6).dp)
                                    .size(17.dp).clip(RoundedCornerShape(9.dp)).background(Pal.warn),
                                contentAlignment = Alignment.Center
                            ) { Text(errorCount.toString(), color = Color(0xFF1A1203), fontSize = 10.sp, fontWeight = FontWeight.ExtraBold) }
                        }
                    }
                    Spacer(Modifier.height(3.dp))
                    // Colour and weight follow the selection, and maxLines = 1 keeps long titles
                    // from growing the bar.
                    Text(stringResource(t.title), color = if (sel) a.tint else Pal.faint,
                        fontSize = 11.sp, fontWeight = if (sel) FontWeight.Bold else FontWeight.SemiBold, maxLines = 1)
                }
            }
        }
    }
}

/**
 * Connect + scan, usable from any tab. When connected it offers disconnect and scan;
 * while connecting it shows the current stage; otherwise a connect button.
 */
@Composable
fun QuickBar(vm: ObdViewModel, onNeedConnectScreen: () -> Unit, onScan: () -> Unit) {
    val a = LocalAccent.current
    // Busy covers both CONNECTING and INIT; FAILED and any other non-connected state fall to the
    // connect-button branch below.
    val busy = vm.conn == ConnState.CONNECTING || vm.conn == ConnState.INIT
    val connected = vm.conn == ConnState.CONNECTED

    // Uses the same translucent background and hairline as BottomNav, so the two stack as one
    // panel.
    Column(Modifier.fillMaxWidth().background(Color(0xEB0A0F1A))) {
        Box(Modifier.fillMaxWidth().height(1.dp).background(Color(0x1FA0B4D2)))
        // A failed attempt shows its first line here; tapping it opens the connect screen.
        if (vm.conn == ConnState.FAILED) {
            // Only the first line of connError is shown; an empty error gives an empty line that
            // can still be tapped.
            Text(
                vm.connError.lineSequence().firstOrNull().orEmpty(),
                color = Pal.warnText, fontSize = 12.sp, maxLines = 2,
                modifier = Modifier.fillMaxWidth()
                    .clickable(onClick = onNeedConnectScreen)
                    .padding(start = 16.dp, end = 16.dp, top = 8.dp))
        }
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            when {
                connected -> GlossButton(stringResource(R.string.disconnect), Modifier.weight(1f), icon = Icons.Rounded.LinkOff, style = BtnStyle.Ghost, height = 48.dp) { vm.disconnect() }
                // The progress row is tappable too and calls vm.disconnect(), the same action as
                // the button shown when connected.
                busy -> Row(
                    Modifier.weight(1f).height(48.dp).clip(RoundedCornerShape(18.dp))
                        .background(Pal.surface3).bouncy { vm.disconnect() }.padding(horizontal = 14.dp),
                    verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center,
                ) {
                    CircularProgressIndicator(Modifier.size(18.dp), color = a.tint, strokeWidth = 2.dp)
                    Spacer(Modifier.width(10.dp))
                    // Label precedence: the stage text if set, then initStep passed through
                    // protocolLabel unless it is empty or "0", then a generic string. For example,
                    // an empty stage with initStep "3" shows protocolLabel("3").
                    val label = when {
                        vm.stage.isNotEmpty() -> vm.stage
                        vm.initStep.isNotEmpty() && vm.initStep != "0" -> protocolLabel(vm.initStep)
                        else -> stringResource(R.string.connecting_short)
                    }
                    Text(label, color = Pal.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                }
                else -> GlossButton(stringResource(if (vm.conn == ConnState.FAILED) R.string.retry else R.string.connect), Modifier.weight(1f), icon = Icons.Rounded.Bluetooth, height = 48.dp) {
                    // Quick-connect when possible, otherwise open the connect screen.
                    if (vm.canQuickConnect) vm.quickConnect() else onNeedConnectScreen()
                }
            }
            // Scan is disabled while codes are being read or a connection is in progress; it is
            // styled as primary only when connected.
            GlossButton(stringResource(R.string.scan), Modifier.weight(1f), icon = Icons.Rounded.Search,
                style = if (connected) BtnStyle.Primary else BtnStyle.Outline, enabled = !vm.dtcBusy && !busy, height = 48.dp) {
                // The tab switches to ERRORS first in every case; when not connected a
                // quick-connect is started but no scan is requested, otherwise the connect screen
                // opens.
                onScan()
                if (connected) vm.scanCodes()
                else if (vm.canQuickConnect) vm.quickConnect()
                else onNeedConnectScreen()
            }
        }
    }
}

/** Small inline note: where to connect from. */
@Composable
fun NotConnectedBanner(vm: ObdViewModel, onConnect: () -> Unit) {
    // Returns before drawing anything once connected, so callers can place it without checking.
    if (vm.conn == ConnState.CONNECTED) return
    val a = LocalAccent.current
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(a.tint.copy(alpha = 0.08f))
            .border(1.dp, a.tint.copy(alpha = 0.4f), RoundedCornerShape(16.dp)).bouncy(onClick = onConnect)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Rounded.LinkOff, contentDescription = null, modifier = Modifier.size(22.dp), tint = a.tint)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(stringResource(R.string.not_connected), color = Pal.text, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Text(stringResource(R.string.tap_to_connect), color = Pal.muted, fontSize = 12.sp)
        }
        Icon(Icons.AutoMirrored.Rounded.ArrowForwardIos, contentDescription = null, modifier = Modifier.size(16.dp), tint = a.soft)
    }
}

/** The view model's raised alarm, floating over every screen until dismissed. */
@Composable
fun AlarmBanner(vm: ObdViewModel, modifier: Modifier) {
    // Nothing is shown while no alarm is raised.
    val alarm = vm.alarm ?: return
    // The caller's modifier comes first, so its alignment and status-bar padding sit outside; the
    // 12 dp padding is applied before clip, so it stays a transparent margin around the rounded
    // card.
    Row(
        modifier.fillMaxWidth().padding(12.dp).clip(RoundedCornerShape(16.dp)).background(Color(0xF2301218))
            .border(1.dp, Pal.danger.copy(alpha = 0.6f), RoundedCornerShape(16.dp))
            .padding(start = 14.dp, end = 8.dp, top = 10.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Rounded.Warning, contentDescription = null, modifier = Modifier.size(24.dp), tint = Pal.danger)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(stringResource(R.string.alarm_title), color = Pal.dangerText, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold)
            Text(alarm.text, color = Pal.text, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        }
        // Dismissing mutes this alarm's key for a while; the view model keeps that.
        Text(stringResource(R.string.ok), Modifier.clip(RoundedCornerShape(12.dp)).bouncy(role = Role.Button) { vm.dismissAlarm() }
            .padding(horizontal = 14.dp, vertical = 10.dp), color = Pal.dangerText, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
    }
}
