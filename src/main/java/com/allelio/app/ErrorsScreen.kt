/*
 * Renders the trouble-code screen in Compose. ErrorsScreen reads connection state, code lists and
 * scan time from ObdViewModel and lays out a scrolling middle section (status tile, ECU and
 * findings cards, tab chips, then either a code list or the scan history) above a pinned action
 * row. The screen's own UI state lives in ErrorsScreen: the selected tab, the clear confirmation,
 * the code whose freeze frame is open, the report-in-progress flag and the log dialog flag. Child
 * composables receive that state as values or callbacks. Each code is drawn by DtcCard, whose
 * expandable body combines the code's own causes with online details looked up through the view
 * model. The freeze-frame dialog loads its rows asynchronously, and the PDF button launches a
 * coroutine that hands the shared making flag to ErrorsExportAction.
 */
package com.allelio.app

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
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
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.allelio.app.obd.DtcDb
import com.allelio.app.obd.DtcInfo
import com.allelio.app.obd.OnlineDtc
import com.allelio.app.obd.Pid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.text.DateFormat
import java.util.Date

/**
 * Maps a severity number to an accent colour. 3 gets the danger colour, 2 the warning colour, and
 * any other value, including 0 or anything above 3, falls through to a fixed blue. The card
 * border, code pill background and dot all use this mapping, so they match the label that
 * dtcCardBody picks.
 */
fun sevColor(s: Int) = when (s) { 3 -> Pal.danger; 2 -> Pal.warn; else -> Color(0xFF7FA8D8) }
/**
 * Text-colour counterpart of sevColor with the same three-way split, used for the code pill text
 * and the severity label.
 */
fun sevText(s: Int) = when (s) { 3 -> Pal.dangerText; 2 -> Pal.warnText; else -> Color(0xFFA9C6EA) }

// ── Errors screen ──────────────────────────────────────────────────────────────
@Composable
fun ErrorsScreen(vm: ObdViewModel, onConnect: () -> Unit) {
    // The context is read here during composition because makeReport runs from a click handler,
    // outside composition, where LocalContext cannot be read.
    val ctx = LocalContext.current
    // This scope is tied to the screen, so the report coroutine launched through it is cancelled
    // if the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Any connection state other than CONNECTED counts as offline. The scan and clear buttons, the
    // ECU card and the freeze-frame mark all depend on this flag.
    val connected = vm.conn == ConnState.CONNECTED
    // rememberSaveable keeps the chosen tab across configuration changes such as rotation. The
    // dialog flags below use plain remember and reset instead.
    var tab by rememberSaveable { mutableStateOf(ErrTab.STORED) }
    var confirmClear by remember { mutableStateOf(false) }
    // Code whose freeze-frame dialog is open; null means no dialog. It is set from a DtcCard
    // button and cleared by the dialog's dismiss callback.
    var freezeFor by remember { mutableStateOf<String?>(null) }
    // Kept as a MutableState object rather than only a delegated var, because makeReport and the
    // export action need the state holder itself to change it. The button's enabled check reads it
    // through making.
    val makingState = remember { mutableStateOf(false) }
    val making by makingState
    var showLog by remember { mutableStateOf(false) }
    // Closing the log sets showLog to false, so the dialog drops out of composition on the next
    // recomposition.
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
            // Scan is disabled while offline or while a code read is already running (dtcBusy), so
            // this button cannot start a second read on top of one in progress.
            GlossButton(
                stringResource(R.string.scan), icon = Icons.Rounded.Refresh, style = BtnStyle.Ghost,
                enabled = connected && !vm.dtcBusy, height = 44.dp
            ) { vm.scanCodes() }
        }

        NotConnectedBanner(vm, onConnect)

        // The lamp state prefers the readiness reading. Without one, it assumes the lamp is on
        // whenever stored codes exist. Example: readiness null with two stored codes gives true;
        // readiness reporting milOn false gives false regardless of stored codes.
        val mil = vm.readiness?.milOn ?: vm.stored.isNotEmpty()
        // Green/red status tiles are only valid AFTER a scan — before any scan
        // there is no data, not "no faults". lastScan > 0 means a scan ran.
        val scanned = vm.lastScan > 0
        if (scanned) {
            val shape = RoundedCornerShape(20.dp)
            // The warning look is used if the lamp is on or any stored code exists, so readiness
            // reporting the lamp off still gets the warning tile when stored codes are present.
            // Pending codes alone never trigger it.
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
                // One colour drives both the glow shadow and the radial gradient of the icon tile.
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
                    // The summary formats only the stored and pending counts; permanent and
                    // archived codes are counted only on their chips.
                    Text(stringResource(R.string.codes_summary, vm.stored.size, vm.pending.size),
                        fontSize = 13.sp, color = Color(0xFFD9C6A8))
                    // lastScan is taken as epoch milliseconds and formatted in the default locale,
                    // with a medium date and a short time.
                    val whenStr = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                        .format(Date(vm.lastScan))
                    Text(stringResource(R.string.checked_at, whenStr),
                        fontSize = 12.sp, color = Pal.faint)
                }
            }
        }

        if (connected) EcuCard(vm, true)

        // Findings interpret a read, so they only show once a scan has run.
        if (scanned && !vm.dtcBusy) FindingsCard(vm, false)

        // Tabs
        Row(
            Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Stored and pending chips always appear, even at zero. Each label appends the count
            // after a middle dot, giving for example "Stored · 3".
            Chip(stringResource(R.string.tab_stored) + " · ${vm.stored.size}", tab == ErrTab.STORED) { tab = ErrTab.STORED }
            Chip(stringResource(R.string.tab_pending) + " · ${vm.pending.size}", tab == ErrTab.PENDING) { tab = ErrTab.PENDING }
            // The permanent chip appears only while such codes exist. If that list empties while
            // its tab is selected, the tab is not reset, and the screen simply renders the
            // empty-list card.
            if (vm.permanent.isNotEmpty())
                Chip(stringResource(R.string.tab_permanent) + " · ${vm.permanent.size}", tab == ErrTab.PERMANENT) { tab = ErrTab.PERMANENT }
            // Previously-seen codes: only shown when there are some.
            if (vm.archived.isNotEmpty())
                Chip(stringResource(R.string.tab_archive) + " · ${vm.archived.size}", tab == ErrTab.ARCHIVE) { tab = ErrTab.ARCHIVE }
            // The history chip carries no count because it lists saved scans, not codes.
            Chip(stringResource(R.string.tab_history), tab == ErrTab.HISTORY) { tab = ErrTab.HISTORY }
        }

        // While a read runs, the spinner sits above the list, and the list still renders whatever
        // codes it currently holds.
        if (vm.dtcBusy) {
            Box(Modifier.fillMaxWidth().padding(20.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = LocalAccent.current.tint)
            }
        }

        // HISTORY maps to null because it shows scan records rather than a code list. Every other
        // tab maps to one of the view model's code lists.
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
            // This assertion holds because the only null case, HISTORY, is handled in the other
            // branch. It also smart-casts list to non-null for the rest of the block.
            list!!
            if (tab == ErrTab.ARCHIVE && list.isNotEmpty()) {
                // Say plainly these are NOT current faults.
                Text(stringResource(R.string.archive_note), fontSize = 12.sp, color = Pal.faint)
            }
            // The empty card is held back during a read, so an in-progress scan never shows a
            // premature "no codes" message under the spinner.
            if (list.isEmpty() && !vm.dtcBusy) {
                // scanned decides between the "no codes" wording and the "not scanned yet"
                // wording.
                EmptyCodes(scanned)
                // An empty read can be checked against the raw exchange log
                // (real mode only).
                if (connected && vm.hasLog && !vm.isDemo) {
                    TextButton(onClick = { showLog = true }) {
                        Text(stringResource(R.string.no_codes_log))
                    }
                }
            }
            // Freeze mark rule: when freezeDtc is set, only the matching code gets the mark; when
            // it is null, the first stored code does. Example: stored [P0301, P0171] with
            // freezeDtc null marks P0301; with freezeDtc "P0171", only P0171 is marked. The
            // first-item test uses equality, so an entry equal to the first one would also be
            // marked.
            list.forEach { d ->
                DtcCard(
                    vm, d,
                    // A freeze-frame mark only belongs on a current-fault row
                    // while connected.
                    connected && tab == ErrTab.STORED &&
                        (vm.freezeDtc == d.code || (vm.freezeDtc == null && d == list.first())),
                    { freezeFor = d.code },
                )
            }
            // Note shown under a non-empty pending list.
            if (tab == ErrTab.PENDING && list.isNotEmpty()) {
                // The pending note follows the cards, not precedes them, and only when the list
                // has entries.
                Text(stringResource(R.string.pending_note),
                    fontSize = 12.sp, color = Pal.faint)
            }
        }

        // Breathing room below the last code card.
        Spacer(Modifier.height(4.dp))
        }

        // Fixed gap between the scrolling area and the action row. It sits outside the weighted
        // column, so it never scrolls away.
        Spacer(Modifier.height(12.dp))
        // Always-visible bottom actions (clear + PDF), outside the scroll area.
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Clear only opens the confirmation dialog; the actual clear runs from that dialog's
            // confirm button.
            GlossButton(
                stringResource(R.string.clear), Modifier.weight(1f),
                icon = Icons.Rounded.DeleteSweep, style = BtnStyle.Danger,
                enabled = connected && !vm.dtcBusy, height = 52.dp
            ) { confirmClear = true }
            // PDF needs a completed scan and stays disabled while making is true, so this button
            // cannot start a second report before the first releases the flag.
            GlossButton(
                stringResource(R.string.report_pdf), Modifier.weight(1f),
                icon = Icons.Rounded.PictureAsPdf,
                enabled = vm.lastScan > 0 && !making, height = 52.dp
            ) {
                makeReport(scope, makingState, ctx, vm)
            }
        }
    }
    // Confirming calls vm.clearCodes and closes the dialog in the same click. Dismissing or
    // pressing cancel only closes it.
    if (confirmClear) {
        AlertDialog(
            onDismissRequest = { confirmClear = false },
            title = { Text(stringResource(R.string.clear_title)) },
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
    // The dialog exists only while freezeFor is non-null. Its dismiss callback nulls it, which
    // removes the dialog from composition.
    freezeFor?.let { code -> FreezeDialog(vm, code) { freezeFor = null } }
}

// ── Empty list ─────────────────────────────────────────────────────────────────
@Composable
fun EmptyCodes(scanned: Boolean) {
    // Wraps the message in a full-width DarkCard so it lines up with the code cards.
    DarkCard(Modifier.fillMaxWidth()) { EmptyCodesContent(scanned) }
}

/**
 * scanned selects both the icon tint (ok or dim) and the message, so the unscanned state reads as
 * "no data" rather than "no faults".
 */
@Composable private fun ColumnScope.EmptyCodesContent(scanned: Boolean) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The check icon is the same in both cases; only its tint tells the scanned and unscanned
        // states apart.
        Icon(Icons.Rounded.CheckCircle, null, Modifier.size(26.dp),
            tint = if (scanned) Pal.ok else Pal.dim); Spacer(Modifier.width(12.dp))
        Text(stringResource(if (scanned) R.string.no_codes else R.string.not_scanned), color = Pal.muted, fontSize = 14.sp)
    }
}

// ── One code ───────────────────────────────────────────────────────────────────
@Composable
fun DtcCard(vm: ObdViewModel, d: DtcInfo, canFreeze: Boolean, onFreeze: () -> Unit) {
    // Online details for this code, which may be null. They are passed down so the expanded body
    // can choose between details, a loading line or a no-causes line.
    val o = vm.onlineFor(d)
    val c = sevColor(d.severity)
    // Keyed on the code, so if the list shifts and a different code lands in this card's slot, the
    // card starts collapsed rather than inheriting another code's open state.
    val open = remember(d.code) { mutableStateOf(false) }
    DarkCard(Modifier.fillMaxWidth(), border = c.copy(alpha = 0.38f)) {
        dtcCardBody(vm, d, d.brand, c, open, o, canFreeze, onFreeze)
    }
}

// Card body for one DTC: code pill, severity, title, brand, expandable
// details and the details / freeze buttons.
@Composable
private fun ColumnScope.dtcCardBody(
    vm: ObdViewModel,
    d: DtcInfo,
    brand: String,
    c: Color,
    open: MutableState<Boolean>,
    o: OnlineDtc?,
    canFreeze: Boolean,
    onFreeze: () -> Unit,
) {
    // Header: code chip + dot + severity label
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Code pill on a severity-tinted background
        Text(
            d.code,
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .background(c.copy(alpha = 0.14f))
                .padding(horizontal = 10.dp, vertical = 4.dp),
            color = sevText(d.severity),
            fontFamily = FontFamily.Monospace,
            fontWeight = FontWeight.ExtraBold,
            fontSize = 15.sp,
        )
        // The weighted spacer pushes the dot and severity label to the right edge of the header.
        Spacer(Modifier.weight(1f))
        Dot(c)
        Spacer(Modifier.width(6.dp))
        Text(
            stringResource(
                when (d.severity) {
                    // Only 3 and 2 get their own labels; any other severity value, including 0,
                    // negatives or anything above 3, shows as minor.
                    3 -> R.string.sev_high
                    2 -> R.string.sev_mid
                    else -> R.string.sev_low
                }
            ),
            color = sevText(d.severity),
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
    }

    Spacer(Modifier.height(10.dp))
    // The title comes from vm.titleFor rather than straight from d.
    Text(
        vm.titleFor(d),
        color = Pal.text,
        fontWeight = FontWeight.Bold,
        fontSize = 15.sp,
    )
    // The brand line is shown only when the code carries a non-empty brand.
    if (brand.isNotEmpty()) {
        Text(
            brand,
            color = Pal.faint,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(top = 2.dp),
        )
    }

    // Details are composed only while the card is open, animating in and out. DtcCardContent is an
    // AnimatedVisibilityScope extension so it can be called here.
    AnimatedVisibility(open.value) { DtcCardContent(d, o, vm) }

    Spacer(Modifier.height(10.dp))
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Toggles open. The label switches between the hide text and the what-to-do text to match.
        GlossButton(
            stringResource(if (open.value) R.string.hide else R.string.what_to_do),
            Modifier.weight(1f), style = BtnStyle.Ghost, height = 44.dp,
        ) { open.value = !open.value }
        // The freeze button appears only on the row ErrorsScreen marked. Otherwise the details
        // button, weighted 1f, takes the full row width.
        if (canFreeze) {
            GlossButton(
                stringResource(R.string.freeze_frame),
                Modifier.weight(1f), style = BtnStyle.Ghost, height = 44.dp,
                onClick = onFreeze,
            )
        }
    }
}

/**
 * The expanded body shows the code's own causes text first, then either online details, a loading
 * line or a no-causes line.
 */
@Composable private fun AnimatedVisibilityScope.DtcCardContent(d: DtcInfo, o: OnlineDtc?, vm: ObdViewModel) { Column(Modifier.padding(top = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
    if (d.causes.isNotEmpty()) Text(d.causes, color = Pal.muted, fontSize = 13.sp)
    // Our (online) description — only if it differs from the category one, so the line is not repeated 1:1
    if (o != null) OnlineDetails(o, showDescr = d.causes.isEmpty() || o.descr != d.causes)
    else if (vm.onlineBusy) Text(stringResource(R.string.on_loading), color = Pal.faint, fontSize = 12.sp)
    // Empty — only once nothing more is going to load
    if (d.causes.isEmpty() && o == null && !vm.onlineBusy)
        // Example: with empty causes, no online data and onlineBusy true, only the loading line
        // shows. Once onlineBusy turns false with still no data, that line is replaced by this
        // one.
        Text(stringResource(R.string.no_causes), color = Pal.muted, fontSize = 13.sp)
}}

// Online diagnostic details block: description, causes, symptoms,
// limp-mode note, cost range and source lines for one online DTC.
@Composable
private fun OnlineDetails(o: OnlineDtc, showDescr: Boolean) {
    // The description is hidden when the caller passes showDescr false (it matches the code's
    // causes text) and also when it is empty.
    if (showDescr && o.descr.isNotEmpty()) Text(o.descr, color = Pal.muted, fontSize = 13.sp)
    if (o.causes.isNotEmpty()) {
        Text(stringResource(R.string.on_causes), color = Pal.text, fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 4.dp))
        // Each cause is a text and likelihood pair. "high" gets the danger dot, "medium" the
        // warning dot, and any other string gets the same blue as sevColor's fallback.
        o.causes.forEach { (t, p) ->
            Row(verticalAlignment = Alignment.Top) {
                Box(Modifier.padding(top = 6.dp)) { Dot(if (p == "high") Pal.danger else if (p == "medium") Pal.warn else Color(0xFF7FA8D8)) }
                Spacer(Modifier.width(8.dp))
                Text(t, color = Pal.muted, fontSize = 13.sp)
            }
        }
    }
    if (o.symptoms.isNotEmpty()) {
        Text(stringResource(R.string.on_symptoms), color = Pal.text, fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 4.dp))
        // All symptoms go into one Text, each prefixed with a middle dot and separated by
        // newlines.
        Text(o.symptoms.joinToString("\n") { "· $it" }, color = Pal.muted, fontSize = 13.sp)
    }
    if (o.limp) Text(stringResource(R.string.on_limp), color = Pal.warnText, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    // The cost line appears only when the maximum is positive, so costMax 0 hides it even if
    // costMin is set. Example: costMin 100 and costMax 400 are passed to the format string as its
    // two arguments.
    if (o.costMax > 0) Text(stringResource(R.string.on_cost, o.costMin, o.costMax), color = Pal.muted, fontSize = 13.sp)
    // listOfNotNull collects whichever of the source and auto notes apply, so none, one or both
    // can appear; two are joined with " · ".
    val src = listOfNotNull(if (o.source.isNotEmpty()) stringResource(R.string.on_source, o.source) else null, if (o.auto) stringResource(R.string.on_auto) else null)
    if (src.isNotEmpty()) Text(src.joinToString(" · "), color = Pal.faint, fontSize = 11.sp)
}

// ── History and freeze frame ─────────────────────────────────────────────────────
@Composable
private fun History(vm: ObdViewModel) {
    // Keeps only the active car's scans, then reverses them so the last stored record is listed
    // first.
    val list = vm.data.scans.filter { it.carId == vm.settings.activeCarId }.reversed()
    // Returns early with an info card, so GroupBox is never drawn empty.
    if (list.isEmpty()) { InfoCard(stringResource(R.string.history_empty)); return }
    GroupBox {
        HistoryItems(list, vm)
    }
}

/**
 * Rows start as null, which the dialog body shows as a spinner. The LaunchedEffect fills them from
 * the suspending loadFreezeFrame call, and an empty result shows the no-data text.
 */
@Composable
private fun FreezeDialog(vm: ObdViewModel, code: String, onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    val rows = remember { mutableStateOf<List<Pair<Pid, Double>>?>(null) }
    // Reload the freeze frame whenever the shown code changes
    LaunchedEffect(code) { rows.value = vm.loadFreezeFrame() }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            freezeDialogDismissButton(onDismiss)
        },
        title = {
            freezeDialogTitle(code)
        },
        text = {
            freezeDialogContent(rows, ctx, vm)
        }
    )
}

// Rows of the scan history: the scan time, then stored codes followed by pending codes not already stored.
@Composable
private fun ColumnScope.HistoryItems(
    list: List<ScanRecord>,
    vm: ObdViewModel
) {
    // Only the first 50 records, the newest after the reversal, are drawn. A divider goes between
    // records, never before the first one.
    list.take(50).forEachIndexed { i, r ->
        if (i > 0) RowDivider()
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // r.time is formatted the same way as lastScan on the status tile.
            val dt = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(r.time))
            Text(dt, color = Pal.text, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            // Stored codes plus any pending codes not already stored, so a code in both lists
            // appears once. Example: stored [P0301] and pending [P0301, P0420] give [P0301,
            // P0420].
            val all = r.stored + r.pending.filterNot { r.stored.contains(it) }
            if (all.isEmpty()) Text(stringResource(R.string.no_codes), color = Pal.okText, fontSize = 12.sp)
            // Looks up the car by the record's carId. If none matches, car is null and brandOf
            // receives a null VIN.
            val car = vm.data.cars.firstOrNull { it.id == r.carId }
            val brand = DtcDb.brandOf(car?.vin)
            all.forEach { code ->
                val info = DtcDb.info(code, Lang.code, brand, vm.isDiesel())
                // Code and title share one line and are cut with an ellipsis, keeping each history
                // entry compact.
                Text("$code  ${info.title}",
                    color = Pal.muted, fontSize = 12.sp, maxLines = 1,
                    overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

@Composable
private fun freezeDialogDismissButton(onDismiss: () -> Unit) {
    // The single OK button only calls onDismiss; there is no separate cancel action.
    TextButton(onClick = onDismiss) { Text(stringResource(R.string.ok)) }
}

@Composable
private fun freezeDialogTitle(code: String) {
    Text(stringResource(R.string.freeze_title, code))
}

// Body of the freeze-frame dialog: a spinner while the rows load, a notice when
// there are none, otherwise one line per frozen parameter value.
@Composable
private fun freezeDialogContent(
    rowsState: MutableState<List<Pair<Pid, Double>>?>,
    ctx: Context,
    vm: ObdViewModel,
) {
    // The explanation text is always shown first, whatever the loading state.
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(stringResource(R.string.freeze_explain), color = Pal.muted, fontSize = 13.sp)
        val rows = rowsState.value
        // null means the load has not finished; an empty list means it finished with nothing to
        // show.
        if (rows == null) {
            CircularProgressIndicator(color = LocalAccent.current.tint)
        } else if (rows.isEmpty()) {
            Text(stringResource(R.string.freeze_none))
        } else {
            rows.forEach { (pid, raw) ->
                val (value, unit) = formatValue(ctx, pid, raw, vm.settings)
                Row {
                    // The PID's name field is used as a string resource id for the row label.
                    Text(stringResource(pid.name), Modifier.weight(1f), fontSize = 14.sp)
                    Text("$value $unit", fontSize = 14.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

/**
 * Sets making to true synchronously before launching, so the PDF button is disabled on the next
 * recomposition and a quick second tap cannot start another report. The coroutine builds an
 * ErrorsExportAction and invokes it with the launched scope. This function never sets making back
 * to false; that is left to the action it hands the flag to.
 */
private fun makeReport(
    scope: CoroutineScope, making: MutableState<Boolean>, ctx: Context, vm: ObdViewModel
) {
    making.value = true
    scope.launch {
        ErrorsExportAction(ctx, vm, making)(this)
    }
}
