package com.allelio.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.DeleteSweep
import androidx.compose.material.icons.rounded.PictureAsPdf
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import java.text.DateFormat
import java.util.Date

/**
 * Severity 3 is danger and 2 is warning; every other value, including 0, 1 and anything out of
 * range, gets the neutral blue.
 */
fun sevColor(s: Int) = when (s) { 3 -> Pal.danger; 2 -> Pal.warn; else -> Color(0xFF7FA8D8) }
fun sevText(s: Int) = when (s) { 3 -> Pal.dangerText; 2 -> Pal.warnText; else -> Color(0xFFA9C6EA) }

// ── Errors screen ──────────────────────────────────────────────────────────────
@Composable
fun ErrorsScreen(vm: ObdViewModel, onConnect: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val connected = vm.conn == ConnState.CONNECTED
    // Only the tab survives configuration changes; the dialogs and the PDF flag use plain remember
    // and reset on recreation.
    var tab by rememberSaveable { mutableStateOf(ErrTab.STORED) }
    var confirmClear by remember { mutableStateOf(false) }
    var freezeFor by remember { mutableStateOf<String?>(null) }
    var making by remember { mutableStateOf(false) }
    var showLog by remember { mutableStateOf(false) }
    if (showLog) LogDialog(vm, { showLog = false })

    Column(
        Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .padding(horizontal = 20.dp, vertical = 16.dp)
    ) {
        // Scrollable middle; the action row stays pinned to the bottom.
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            ScreenTitle(stringResource(R.string.tab_errors), Modifier.weight(1f))
            // Disabled while a read is running so scans cannot overlap.
            GlossButton(
                stringResource(R.string.scan), icon = Icons.Rounded.Refresh, style = BtnStyle.Ghost,
                enabled = connected && !vm.dtcBusy, height = 44.dp
            ) { vm.scanCodes() }
        }

        NotConnectedBanner(vm, onConnect)

        // With no readiness data, the lamp state falls back to "any stored code exists", so a
        // missing readiness read is never shown as MIL off while stored codes are listed.
        val mil = vm.readiness?.milOn ?: vm.stored.isNotEmpty()
        // Green/red status tiles are only valid AFTER a scan — before any scan
        // there is no data, not "no faults". lastScan > 0 means a scan ran.
        val scanned = vm.lastScan > 0
        if (scanned) {
            val shape = RoundedCornerShape(20.dp)
            // Warn is wider than the lamp alone: stored codes with the MIL off still turn the tile
            // amber, while the headline text keeps following mil.
            val warn = mil || vm.stored.isNotEmpty()
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(shape)
                    .background(
                        if (warn) Brush.linearGradient(listOf(Color(0xFF2A1E1A), Color(0xFF1A1420)))
                        else Brush.linearGradient(listOf(Color(0xFF13281F), Color(0xFF101C1A)))
                    )
                    .border(1.dp, (if (warn) Pal.warn else Pal.ok).copy(alpha = 0.38f), shape)
                    .padding(16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                val c = if (warn) Pal.warn else Pal.ok
                Box(
                    Modifier
                        .size(56.dp)
                        .shadow(18.dp, RoundedCornerShape(16.dp), ambientColor = c, spotColor = c)
                        .clip(RoundedCornerShape(16.dp))
                        .background(Brush.radialGradient(listOf(c.copy(alpha = 0.95f), c.copy(alpha = 0.6f)))),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        if (warn) Icons.Rounded.Warning else Icons.Rounded.CheckCircle,
                        null, Modifier.size(30.dp), tint = Color(0xFF1A1203)
                    )
                }
                Spacer(Modifier.width(14.dp))
                Column {
                    Text(stringResource(if (mil) R.string.mil_on else R.string.mil_off),
                        fontSize = 16.sp, fontWeight = FontWeight.ExtraBold, color = Pal.text)
                    Text(stringResource(R.string.codes_summary, vm.stored.size, vm.pending.size),
                        fontSize = 13.sp, color = Color(0xFFD9C6A8))
                    // lastScan is read as epoch milliseconds; it is only formatted when above
                    // zero.
                    val whenStr = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                        .format(Date(vm.lastScan))
                    Text(stringResource(R.string.checked_at, whenStr),
                        fontSize = 12.sp, color = Pal.faint)
                }
            }
        }

        // The ECU card is shown only while connected.
        if (connected) EcuCard(vm, true)

        // Findings interpret a read, so they only show once a scan has run.
        if (scanned && !vm.dtcBusy) FindingsCard(vm, false)

        // Tabs
        Row(
            Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Stored and pending chips always show, even at zero, unlike permanent and archive.
            Chip(stringResource(R.string.tab_stored) + " · ${vm.stored.size}", tab == ErrTab.STORED) { tab = ErrTab.STORED }
            Chip(stringResource(R.string.tab_pending) + " · ${vm.pending.size}", tab == ErrTab.PENDING) { tab = ErrTab.PENDING }
            if (vm.permanent.isNotEmpty())
                Chip(stringResource(R.string.tab_permanent) + " · ${vm.permanent.size}", tab == ErrTab.PERMANENT) { tab = ErrTab.PERMANENT }
            // Previously-seen codes: only shown when there are some.
            if (vm.archived.isNotEmpty())
                Chip(stringResource(R.string.tab_archive) + " · ${vm.archived.size}", tab == ErrTab.ARCHIVE) { tab = ErrTab.ARCHIVE }
            Chip(stringResource(R.string.tab_history), tab == ErrTab.HISTORY) { tab = ErrTab.HISTORY }
        }

        // The spinner sits above the list, so codes from the previous read stay visible during a
        // re-read.
        if (vm.dtcBusy) {
            Box(Modifier.fillMaxWidth().padding(20.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = LocalAccent.current.tint)
            }
        }

        val list = when (tab) {
            ErrTab.HISTORY   -> null
            ErrTab.STORED    -> vm.stored
            ErrTab.PENDING   -> vm.pending
            ErrTab.ARCHIVE   -> vm.archived
            ErrTab.PERMANENT -> vm.permanent
        }
        if (tab == ErrTab.HISTORY) {
            History(vm)
        } else {
            // Only HISTORY maps to null, and that tab is handled above, so this assertion cannot
            // throw here and lets list be used as non-null below.
            list!!
            if (tab == ErrTab.ARCHIVE && list.isNotEmpty()) {
                // Say plainly these are NOT current faults.
                Text(stringResource(R.string.archive_note), fontSize = 12.sp, color = Pal.faint)
            }
            // Suppressed while a read is running so the empty-state text does not flash before
            // results arrive.
            if (list.isEmpty() && !vm.dtcBusy) {
                // scanned tells the empty view whether "nothing found" is a real result or just
                // that no scan ran yet.
                EmptyCodes(scanned)
                // An empty read can be checked against the raw exchange log
                // (real mode only).
                if (connected && vm.hasLog && !vm.isDemo()) {
                    TextButton(onClick = { showLog = true }) {
                        Text(stringResource(R.string.no_codes_log))
                    }
                }
            }
            // The freeze-frame mark goes on the row matching freezeDtc; with no freezeDtc it falls
            // to the first stored code, e.g. stored [P0301, P0420] marks only P0301. At most one
            // row can match unless codes repeat.
            list.forEach { d ->
                DtcCard(
                    vm, d,
                    // A fresh-frame mark only belongs on a current-fault row
                    // while connected.
                    connected && tab == ErrTab.STORED &&
                        (vm.freezeDtc == d.code || (vm.freezeDtc == null && d == list.first())),
                    { freezeFor = d.code },
                )
            }
            // Note shown under a non-empty pending list.
            if (tab == ErrTab.PENDING && list.isNotEmpty()) {
                Text(stringResource(R.string.pending_note),
                    fontSize = 12.sp, color = Pal.faint)
            }
        }

        // Breathing room below the last code card.
        Spacer(Modifier.height(4.dp))
        }

        Spacer(Modifier.height(12.dp))
        // Always-visible bottom actions (clear + PDF), outside the scroll area.
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Tapping only opens the confirmation; codes are cleared from the dialog's confirm
            // button.
            GlossButton(
                stringResource(R.string.clear), Modifier.weight(1f),
                icon = Icons.Rounded.DeleteSweep, style = BtnStyle.Danger,
                enabled = connected && !vm.dtcBusy, height = 52.dp
            ) { confirmClear = true }
            // Requires a completed scan, so a report is never built without read data.
            GlossButton(
                stringResource(R.string.report_pdf), Modifier.weight(1f),
                icon = Icons.Rounded.PictureAsPdf,
                enabled = vm.lastScan > 0 && !making, height = 52.dp
            ) {
                // Set before the request so a second tap cannot start another PDF while one is
                // being made.
                making = true
                vm.makeErrorsPdf(ctx) { intent ->
                    making = false
                    // The scope from rememberCoroutineScope runs on the UI dispatcher, so the
                    // activity starts there whatever thread delivers the callback. A null intent
                    // just re-enables the button.
                    if (intent != null) scope.launch { ctx.startActivity(intent) }
                }
            }
        }
    }
    // Drawn outside the column so the dialog is not placed inside the scrolling layout.
    if (confirmClear) {
        AlertDialog(
            onDismissRequest = { confirmClear = false },
            title = { Text(stringResource(R.string.clear)) },
            text = { Text(stringResource(R.string.clear_text)) },
            confirmButton = {
                val acc = LocalAccent.current
                TextButton(onClick = { vm.clearCodes(); confirmClear = false }) {
                    Text(stringResource(R.string.clear), fontWeight = FontWeight.ExtraBold, color = acc.tint)
                }
            },
            dismissButton = { TextButton(onClick = { confirmClear = false }) { Text(stringResource(R.string.cancel)) } },
        )
    }
    // The dialog stays up while freezeFor holds a code; dismissing clears it.
    freezeFor?.let { code -> FreezeDialog(vm, code) { freezeFor = null } }
}
