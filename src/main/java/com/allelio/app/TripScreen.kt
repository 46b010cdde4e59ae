/*
 * Builds the trip tab for the active car from the view model's saved trips and its live trip
 * counters. The saved trips are filtered to the active car once and then used three ways. The
 * first is a summary for the running trip or the newest saved one. The second is a seven-day
 * consumption tile. The third is a newest-first list of the remaining trips. TripSummary lays its
 * tiles out two to a row, and TripRow draws one list entry. Both pass raw litres, kilometres and
 * seconds, together with the same settings, to the shared economy, distance and duration helpers.
 */
package com.allelio.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.LocalGasStation
import androidx.compose.material.icons.rounded.Route
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material.icons.rounded.Speed
import androidx.compose.material.icons.rounded.WaterDrop
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.DateFormat
import java.util.Date

import com.allelio.app.obd.Kind

/**
 * The running trip (or, when none runs, the last saved one), the last 7 days' consumption and the
 * past trips of the active car.
 */
@Composable
fun TripScreen(vm: ObdViewModel) {
    val ctx = LocalContext.current
    val s = vm.settings
    // Every later list starts from this one, so trips of other cars never reach the summary, the
    // week total or the past-trip list.
    val mine = vm.data.trips.filter { it.carId == s.activeCarId }
    // While a trip runs it is also saved every 30 s, so its saved copy is left out of the list.
    val trips = mine.filter { !(vm.tripActive && it.start == vm.tripStart) }.sortedByDescending { it.start }
    // This is only used when no trip runs. Because trips is sorted newest first, it is the latest
    // saved trip, or null when the car has none.
    val last = if (vm.tripActive) null else trips.firstOrNull()

    Column(
        Modifier.fillMaxSize().statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        ScreenTitle(stringResource(R.string.tab_trip))

        when {
            // The live counters are used here instead of the saved copy. Driving seconds become a
            // Long to match the saved-trip branch below.
            vm.tripActive -> TripSummary(stringResource(R.string.recording_trip), vm.tripKm, vm.tripLiters, vm.tripDriveSec.toLong(), s)
            // A saved trip keeps no driving time, so its whole duration is used.
            last != null -> TripSummary(stringResource(R.string.last_trip), last.km, last.liters, (last.end - last.start) / 1000, s)
            else -> InfoCard(stringResource(R.string.trip_empty))
        }

        // Consumption over the trips that started in the last 7 days.
        val week = mine.filter { it.start >= System.currentTimeMillis() - 7 * 86_400_000L }
        // The sum runs over mine, not trips, so the periodically saved copy of a running trip
        // still counts toward the week.
        val weekKm = week.sumOf { it.km }
        // With no trip in the last 7 days the tile is left out entirely rather than shown empty.
        if (week.isNotEmpty()) {
            // Litres and kilometres are summed before economy is called, so the week's figure is
            // total fuel over total distance, not an average of per-trip figures. A null result
            // leaves the tile with no value and an empty unit.
            val e = economy(ctx, week.sumOf { it.liters }, weekKm, s)
            val (d, u) = distance(ctx, weekKm, s)
            Tile(Modifier.fillMaxWidth(), Icons.Rounded.LocalGasStation, stringResource(R.string.week_consumption),
                e?.first, e?.second.orEmpty(), note = stringResource(R.string.total_value, "$d $u"))
        }

        // The identity check removes the trip already shown in the summary so it does not appear
        // twice. While a trip runs, last is null, so every saved trip except the running one is
        // listed.
        val past = trips.filter { it !== last }
        if (past.isNotEmpty()) {
            SectionLabel(stringResource(R.string.past_trips))
            GroupBox {
                // Dividers go only between rows, so n trips get n − 1 dividers.
                past.forEachIndexed { i, t ->
                    if (i > 0) RowDivider()
                    TripRow(t, s)
                }
            }
        }
        Spacer(Modifier.height(4.dp))
    }
}

/** Tiles of one trip: distance, time on the way, consumption, fuel and average speed. */
@Composable
private fun TripSummary(title: String, km: Double, liters: Double, sec: Long, s: Settings) {
    val ctx = LocalContext.current
    SectionLabel(title)
    // Each tile is a lambda that takes the modifier its row cell hands it. That lets the list be
    // chunked into rows without any tile knowing its position.
    val tiles = listOf<@Composable (Modifier) -> Unit>(
        { m -> distance(ctx, km, s).let { (v, u) -> Tile(m, Icons.Rounded.Route, stringResource(R.string.distance), v, u) } },
        { m -> Tile(m, Icons.Rounded.Schedule, stringResource(R.string.in_way), duration(sec), durationUnit(ctx, sec)) },
        { m ->
            val e = economy(ctx, liters, km, s)
            // When economy returns null, the tile gets no value and an empty unit instead of a
            // number.
            Tile(m, Icons.Rounded.LocalGasStation, stringResource(R.string.consumption), e?.first, e?.second.orEmpty())
        },
        { m -> Tile(m, Icons.Rounded.WaterDrop, stringResource(R.string.fuel), if (liters > 0) num(liters, 1) else null, stringResource(R.string.u_l)) },
        // Average speed = distance / driving time; none before the first second of driving.
        { m ->
            Tile(m, Icons.Rounded.Speed, stringResource(R.string.avg_speed),
                if (sec > 0) num(convert(Kind.SPEED, km / (sec / 3600.0), s), 0) else null, unitOf(ctx, Kind.SPEED, s))
        },
    )
    // Two tiles a row, of equal height, like the dashboard.
    tiles.chunked(2).forEach { pair ->
        Row(Modifier.height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Weight 1 plus fillMaxHeight inside the IntrinsicSize.Min row splits the width evenly
            // and stretches both tiles to the taller one's height.
            pair.forEach { build -> build(Modifier.weight(1f).fillMaxHeight()) }
            // With five tiles the last row holds one. The spacer takes the other half so that tile
            // keeps half width instead of filling the row.
            if (pair.size == 1) Spacer(Modifier.weight(1f))
        }
    }
}

/** One past trip: when, how far, how long and its consumption. */
@Composable
private fun TripRow(t: Trip, s: Settings) {
    val ctx = LocalContext.current
    // This is the whole span in seconds, truncated by integer division; for example, 125 400 ms
    // gives 125 s.
    val sec = (t.end - t.start) / 1000
    val (d, u) = distance(ctx, t.km, s)
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            // The start time is shown as a medium date and a short time in the JVM's default
            // locale.
            Text(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(t.start)),
                color = Pal.text, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Text("${duration(sec)} ${durationUnit(ctx, sec)}", color = Pal.muted, fontSize = 12.sp)
        }
        Spacer(Modifier.width(8.dp))
        Column(horizontalAlignment = Alignment.End) {
            Text("$d $u", color = Pal.text, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
            // Nothing is drawn when economy returns null, so the right column then holds only the
            // distance.
            economy(ctx, t.liters, t.km, s)?.let { (v, unit) -> Text("$v $unit", color = Pal.faint, fontSize = 12.sp) }
        }
    }
}
