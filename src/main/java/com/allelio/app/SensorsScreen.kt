/*
 * Renders the live sensor list. It takes either the supported PIDs (when connected) or the whole
 * catalogue, then filters them by the selected chip and the search text. The result is shown as
 * one rounded card with a row per PID. The set of shown codes is written to vm.screenPids while
 * the screen is composed and is emptied when it leaves. Each SensorRow reads its latest reading
 * from vm.live, and favourite toggles go through vm.updateSettings. A record button floats over
 * the list only while connected.
 */
package com.allelio.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.allelio.app.obd.Pid
import com.allelio.app.obd.PidGroup
import com.allelio.app.obd.Pids

// ═════════════════════════════════════════════════════════════════════
//  SENSORS — live PIDs, searchable
// ═════════════════════════════════════════════════════════════════════
@Composable
fun SensorsScreen(vm: ObdViewModel, onConnect: () -> Unit) {
    val ctx = LocalContext.current
    val a = LocalAccent.current
    // group holds "FAV" for favourites, null for all, or a PidGroup name. It starts on favourites,
    // and rememberSaveable keeps it and query across configuration changes.
    var group by rememberSaveable { mutableStateOf<String?>("FAV") }
    var query by rememberSaveable { mutableStateOf("") }
    val connected = vm.conn == ConnState.CONNECTED

    val favs = vm.settings.favorites
    // While disconnected vm.supported is not consulted, so every catalogue PID is listed. Once
    // connected, only codes found in vm.supported remain, and avail.size is the count shown beside
    // the title.
    val avail = if (connected) Pids.all.filter { vm.supported.contains(it.code) } else Pids.all
    val list = avail.filter { p ->
        val gOk = when (group) {
            "FAV" -> p.code in favs
            null -> true
            else -> p.group.name == group
        }
        // Search trims the query and matches case-insensitively on the localized name or the hex
        // code; a blank query matches every PID. For example, " 0c " becomes "0c" and matches hex
        // "0C".
        val sOk = query.isBlank() || ctx.getString(p.name).contains(query.trim(), true) || p.hex.contains(query.trim(), true)
        gOk && sOk
    }.let { if (group == "FAV") it.sortedBy { p -> favs.indexOf(p.code) } else it }
    // A Set, so the effect key changes only when membership changes, not when the order changes.
    val shownCodes = list.map { it.code }.toSet()

    // Tell the view model which PIDs this screen currently shows.
    LaunchedEffect(shownCodes) {
        // Reruns whenever shownCodes differs, so every change of chip or search text updates the
        // view model.
        vm.screenPids = shownCodes
    }
    // Keyed on Unit, so this is registered once. On disposal the shown set is emptied, and the
    // view model stops seeing this screen's PIDs.
    DisposableEffect(Unit) {
        onDispose { vm.screenPids = emptySet() }
    }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().statusBarsPadding().padding(top = 16.dp)) {
            Column(Modifier.padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    ScreenTitle(stringResource(R.string.tab_sensors), Modifier.weight(1f))
                    // Shown only when connected. The count is the supported PIDs before the chip
                    // and search filters apply.
                    if (connected) Text(stringResource(R.string.n_available, avail.size), color = Pal.muted,
                        fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                }

                NotConnectedBanner(vm, onConnect)

                // search
                Row(Modifier.fillMaxWidth().height(46.dp).clip(RoundedCornerShape(14.dp)).background(Pal.field)
                    .border(1.dp, Pal.line, RoundedCornerShape(14.dp)).padding(horizontal = 14.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Rounded.Search, null, Modifier.size(18.dp), tint = Pal.faint)
                    Spacer(Modifier.width(10.dp))
                    Box(Modifier.weight(1f)) {
                        // The Box stacks the hint under the field, and the hint is drawn only
                        // while the query is empty.
                        if (query.isEmpty()) Text(stringResource(R.string.search_sensor), color = Pal.faint, fontSize = 15.sp)
                        BasicTextField(query, { query = it }, Modifier.fillMaxWidth(),
                            textStyle = TextStyle(color = Pal.text, fontSize = 15.sp),
                            singleLine = true, cursorBrush = SolidColor(a.tint))
                    }
                }

                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    Chip(stringResource(R.string.favorites), group == "FAV") { group = "FAV" }
                    Chip(stringResource(R.string.all), group == null) { group = null }
                    // Each group chip stores the enum name, which is the same string the filter
                    // compares with p.group.name.
                    PidGroup.entries.forEach { g -> Chip(stringResource(g.title), group == g.name) { group = g.name } }
                }
            }
            Spacer(Modifier.height(12.dp))

            // The 96dp bottom padding lets the last rows scroll clear of the record button. That
            // button is 52dp tall with 20dp padding and is pinned at the bottom end.
            LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(start = 20.dp, top = 0.dp, end = 20.dp, bottom = 96.dp)) {
                if (list.isEmpty()) item {
                    // The empty message depends on the mode: favourites shows fav_empty, while
                    // "all" or a group shows nothing_found.
                    InfoCard(stringResource(if (group == "FAV") R.string.fav_empty else R.string.nothing_found))
                }
                // Keying by code keeps each row's state tied to its PID when filtering or
                // reordering moves rows.
                // Rows sit in one rounded surface card: the first and last rows carry its corners.
                items(list, key = { it.code }) { p ->
                    // Compared by equality; the list is not empty here, since items has a row.
                    val first = p == list.first()
                    // With a single row, first and last are both true, so all four corners are
                    // rounded and no divider is drawn.
                    val last = p == list.last()
                    val shape = RoundedCornerShape(
                        topStart = if (first) 18.dp else 0.dp,
                        topEnd = if (first) 18.dp else 0.dp,
                        bottomStart = if (last) 18.dp else 0.dp,
                        bottomEnd = if (last) 18.dp else 0.dp,
                    )
                    Column(
                        Modifier
                            .clip(shape)
                            .background(Pal.surface),
                    ) {
                        val isFav = p.code in favs
                        // Toggles this PID in the favourites
                        val onFav = remember(vm, p) {
                            {
                                // The lambda reads s.favorites inside the update rather than the
                                // captured favs, so the toggle acts on the current settings. It
                                // removes the code if present and otherwise adds it.
                                vm.updateSettings { s ->
                                    s.copy(
                                        favorites =
                                            if (p.code in s.favorites) s.favorites - p.code
                                            else s.favorites + p.code,
                                    )
                                }
                                // Returning Unit gives the lambda the () -> Unit type SensorRow
                                // expects, whatever updateSettings returns.
                                Unit
                            }
                        }
                        SensorRow(vm, p, isFav, onFav)
                        // A divider follows every row except the last, so none is drawn against
                        // the card's bottom corners.
                        if (!last) RowDivider()
                    }
                }
            }
        }

        // ── Record button ────────────────────────────────────────────
        if (connected) {
            val recording = vm.recording
            Row(
                Modifier.align(Alignment.BottomEnd).padding(20.dp).height(52.dp)
                    .shadow(14.dp, RoundedCornerShape(26.dp), ambientColor = Color(0xFFE5484D), spotColor = Color(0xFFE5484D))
                    .clip(RoundedCornerShape(26.dp))
                    .background(Brush.verticalGradient(listOf(Color(0xFFFF8A8A), Color(0xFFE5484D))))
                    .bouncy { vm.toggleRecording() }
                    .padding(start = 16.dp, end = 20.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The dot is a rounded square while recording and a circle otherwise. The label
                // switches to stop_rec with vm.recRows filled in.
                Box(Modifier.size(14.dp).clip(if (recording) RoundedCornerShape(3.dp) else CircleShape).background(Color.White))
                Spacer(Modifier.width(10.dp))
                Text(if (recording) stringResource(R.string.stop_rec, vm.recRows) else stringResource(R.string.record),
                    color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
            }
        }
    }
}

/**
 * Draws one PID as a star toggle, the name, a status line with a sparkline, and a fixed-width
 * value column. A null v means no reading yet, which is shown as a dash.
 */
@Composable
private fun SensorRow(vm: ObdViewModel, p: Pid, fav: Boolean, onFav: () -> Unit) {
    val ctx = LocalContext.current
    val a = LocalAccent.current
    val v = vm.live[p.code]
    // A row is out of range only when it has both a reading and a normal range and the value lies
    // outside that range. For example, with normal 70..110 a value of 120 is out: the row
    // background, status text, sparkline and number switch to warning colours.
    val out = v != null && p.normal != null && v.value !in p.normal
    Row(Modifier.fillMaxWidth()
        .background(if (out) Pal.warn.copy(alpha = 0.06f) else Color.Transparent)
        .padding(start = 6.dp, end = 14.dp, top = 10.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // Padding inside the 40dp clickable circle leaves a 20dp star while keeping the larger
        // touch target.
        Icon(if (fav) Icons.Rounded.Star else Icons.Rounded.StarBorder, stringResource(R.string.favorites),
            Modifier.size(40.dp).clip(CircleShape).bouncy(onClick = onFav).padding(10.dp),
            tint = if (fav) Pal.warn else Pal.dim)
        Column(Modifier.weight(1f)) {
            Text(stringResource(p.name), color = Pal.text, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                lineHeight = 18.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(4.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // When out of range, the warning label replaces the "PID hex" caption.
                Text(if (out) stringResource(R.string.out_of_range) else "PID ${p.hex}", Modifier.weight(1f),
                    color = if (out) Pal.warnText else Pal.faint, fontSize = 12.sp, maxLines = 1)
                // A sparkline needs at least two samples, so a first reading shows only the
                // caption.
                if (v != null && v.history.size > 1) {
                    Spacer(Modifier.width(10.dp))
                    // Only the last 30 samples are plotted. For PIDs that never go below zero,
                    // 0f is passed as minY; otherwise null.
                    Sparkline(v.history.takeLast(30), if (out) Pal.warn else a.tint, Modifier.size(80.dp, 20.dp), minY = if (p.min >= 0) 0f else null)
                }
            }
        }
        Spacer(Modifier.width(8.dp))
        // The fixed 80dp width keeps values right-aligned in one column across all rows.
        Column(Modifier.width(80.dp), horizontalAlignment = Alignment.End) {
            if (v != null) {
                // formatValue turns the raw value into a number string and a unit string, given
                // vm.settings.
                val (n, u) = formatValue(ctx, p, v.value, vm.settings)
                Text(n, color = if (out) Pal.warnText else Pal.text, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold,
                    textAlign = TextAlign.End, maxLines = 1)
                Text(u, color = Pal.faint, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
            } else Text("—", color = Pal.dim, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        }
    }
}
