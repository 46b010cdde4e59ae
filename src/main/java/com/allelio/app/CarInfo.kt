/*
 * Turns a car's stored spec and the view model's diagnostic findings into localized text and
 * Compose screens. The plain helpers map stored codes (fuel, body, finding keys) to string
 * resources and hand back unknown codes as they are. specRows builds the ordered label/value list
 * that CarInfoPage draws. CarStrip and CarInfoPage read vm.activeCar and its spec, while
 * FindingsCard and DiagPage read vm.lastScan, vm.findings and vm.readiness. Their buttons call
 * vm.identify, vm.scanCodes or vm.quickConnect, and the screens show whatever state the view model
 * holds when they compose.
 */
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
import androidx.compose.material.icons.automirrored.rounded.ArrowForwardIos
import androidx.compose.material.icons.rounded.DirectionsCar
import androidx.compose.material.icons.rounded.FactCheck
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.allelio.app.obd.Finding
import java.util.Locale

/* ═══════════════════════════ Car (brand/engine) ═══════════════════════════ */

fun fuelText(ctx: Context, f: String): String = when (f) {
  "petrol" -> ctx.getString(R.string.fuel_petrol); "diesel" -> ctx.getString(R.string.fuel_diesel)
  "electric" -> ctx.getString(R.string.fuel_electric); "hybrid" -> ctx.getString(R.string.fuel_hybrid)
  "lpg" -> ctx.getString(R.string.fuel_lpg); "cng" -> ctx.getString(R.string.fuel_cng)
  "flex" -> ctx.getString(R.string.fuel_flex); else -> f
}
/**
 * Only three body codes have resources. Any other value, including an empty one, comes back
 * unchanged, so an empty body yields "" and specRows drops that row.
 */
fun bodyText(ctx: Context, b: String): String = when (b) {
  "van" -> ctx.getString(R.string.body_van); "mixto" -> ctx.getString(R.string.body_mixto)
  "minibus" -> ctx.getString(R.string.body_minibus)
  else -> b
}

/** Displacement in cm³ → text with litres (one decimal) and the original number. */
fun displacementText(ctx: Context, cc: String): String = cc.toIntOrNull()?.let { n ->
  ctx.getString(R.string.disp_fmt, "%.1f".format(Locale.getDefault(), n / 1000.0), n.toString())
} ?: cc

/** Compact summary: displacement · fuel · engine · year. */
fun specSummary(ctx: Context, s: CarSpec): String =
  listOf(
    s.displacement.takeIf { it.isNotEmpty() }?.let { d -> d.toIntOrNull()?.let { "%.1f".format(Locale.getDefault(), it / 1000.0) + " " + ctx.getString(R.string.u_l) } ?: d },
    s.fuel.takeIf { it.isNotEmpty() }?.let { fuelText(ctx, it) },
    s.engine.takeIf { it.isNotEmpty() },
    s.year.takeIf { it.isNotEmpty() }
  ).filterNotNull().joinToString(" · ")

/** Spec rows for the screen (make/model/year, engine, drive, gearbox, dimensions, VIN, ECU/software) + protocol. */
fun specRows(ctx: Context, s: CarSpec, vin: String, protocol: String): List<Pair<String, String>> {
  // The order of the add calls below is the order the rows appear on screen.
  val rows = mutableListOf<Pair<String, String>>()
  // Empty values add no row, so a field missing from the spec simply disappears rather than
  // showing a blank value.
  fun add(label: Int, v: String) { if (v.isNotEmpty()) rows += ctx.getString(label) to v }
  add(R.string.f_make, s.make)
  add(R.string.f_model, s.model)
  // Year is the one spec row always shown; an empty year gets the "unknown" text instead of being
  // skipped like the fields that go through add().
  rows += ctx.getString(R.string.f_year) to s.year.ifEmpty { ctx.getString(R.string.year_unknown) }
  add(R.string.f_engine, s.engine)
  // A numeric value such as "1598" becomes disp_fmt filled with "1.6" (in the default locale's
  // decimal style) and "1598". A non-numeric value is shown raw, and an empty one stays "" and is
  // skipped.
  add(R.string.f_displacement, s.displacement.takeIf { it.isNotEmpty() }?.let { displacementText(ctx, it) } ?: "")
  // An empty fuel code comes back from fuelText as "", so no row is added. An unrecognised code is
  // shown as stored.
  add(R.string.f_fuel, fuelText(ctx, s.fuel))
  // Power is stored as two parts joined by '|', for example "85|116", which fills power_fmt with
  // "85" and "116". Any parts after the second are ignored, and a value without '|' adds no row.
  if (s.power.contains('|')) s.power.split('|').let { add(R.string.f_power, ctx.getString(R.string.power_fmt, it[0], it[1])) }
  add(R.string.f_body, bodyText(ctx, s.body))
  // The wheelbase field uses the same two-part '|' format, feeding size_fmt. Without a '|' there
  // is no size row.
  if (s.wheelbase.contains('|')) s.wheelbase.split('|').let { add(R.string.f_size, ctx.getString(R.string.size_fmt, it[0], it[1])) }
  add(R.string.f_drive, s.drive)
  add(R.string.f_gearbox, s.gearbox)
  // The country is treated as a region code. For example, "DE" becomes Locale("",
  // "DE").getDisplayCountry, the country name in the device's language.
  add(R.string.f_country, s.country.takeIf { it.isNotEmpty() }?.let { Locale("", it).getDisplayCountry(Locale.getDefault()) } ?: "")
  // The VIN label is a fixed string, not a resource, and the row is added directly rather than
  // through add().
  if (vin.isNotEmpty()) rows += "VIN" to vin
  add(R.string.f_ecu, s.ecuName); add(R.string.f_ecu_part, s.ecuPart)
  add(R.string.f_calibration, s.calibration); add(R.string.f_obd, s.obdStd)
  // CarInfoPage passes an empty protocol when not connected, which drops this row.
  add(R.string.protocol, protocol)
  return rows
}

// ── Diagnostics: finding title and text by key ──

private fun findingRes(key: String): Pair<Int, Int> = when (key) {
  "limp" -> R.string.d_limp_t to R.string.d_limp_x
  "pedal" -> R.string.d_pedal_t to R.string.d_pedal_x
  "speed" -> R.string.d_speed_t to R.string.d_speed_x
  "fuel" -> R.string.d_fuel_t to R.string.d_fuel_x
  "boost" -> R.string.d_boost_t to R.string.d_boost_x
  "air" -> R.string.d_air_t to R.string.d_air_x
  "egr" -> R.string.d_egr_t to R.string.d_egr_x
  "injector" -> R.string.d_injector_t to R.string.d_injector_x
  "misfire" -> R.string.d_misfire_t to R.string.d_misfire_x
  "mixture" -> R.string.d_mixture_t to R.string.d_mixture_x
  "exhaust" -> R.string.d_exhaust_t to R.string.d_exhaust_x
  "glow" -> R.string.d_glow_t to R.string.d_glow_x
  "cooling" -> R.string.d_cooling_t to R.string.d_cooling_x
  "sensor" -> R.string.d_sensor_t to R.string.d_sensor_x
  "power" -> R.string.d_power_t to R.string.d_power_x
  "gearbox" -> R.string.d_gearbox_t to R.string.d_gearbox_x
  else -> R.string.d_can_t to R.string.d_can_x
}
/**
 * The "can" key (and any unknown key) takes the CAN title and text; R has no generic pair.
 */
fun findingTitle(ctx: Context, key: String) = ctx.getString(findingRes(key).first)
/**
 * Uses the same fallback as findingTitle, so an unknown key gets the CAN text.
 */
fun findingText(ctx: Context, key: String) = ctx.getString(findingRes(key).second)


/**
 * Draws nothing when there is no active car, or when the active car is the "demo" one and the
 * connection is not CONNECTED. Otherwise it shows a tappable card that calls onOpen.
 */
@Composable
fun CarStrip(vm: ObdViewModel, onOpen: () -> Unit) {
  val ctx = LocalContext.current
  val acc = LocalAccent.current
  val car = vm.activeCar ?: return
  if (car.id == "demo" && vm.conn != ConnState.CONNECTED) return
  val s = car.spec
  DarkCard(
    Modifier.fillMaxWidth(),
    padding = 12.dp,
    onClick = onOpen
  ) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      Icon(Icons.Rounded.DirectionsCar, null, Modifier.size(24.dp), acc.tint)
      Spacer(Modifier.width(12.dp))
      Column(Modifier.weight(1f)) {
        Text(car.name, color = Pal.text, fontSize = 15.sp, fontWeight = FontWeight.Bold,
          maxLines = 2)
        // The subtitle is chosen in priority order. The busy text wins while identification runs;
        // then the spec summary; and the identify prompt appears when there is no spec or its
        // summary is empty.
        val sub = when {
          vm.identBusy -> stringResource(R.string.ident_busy)
          s != null -> {
            val sum = specSummary(ctx, s)
            sum.ifEmpty { stringResource(R.string.identify_btn) }
          }
          else -> stringResource(R.string.identify_btn)
        }
        Text(sub, color = Pal.muted, fontSize = 13.sp, maxLines = 2)
      }
      // The trailing arrow is swapped for a spinner while identification is busy.
      if (vm.identBusy) CircularProgressIndicator(Modifier.size(18.dp), acc.tint, 2.dp)
      else Icon(Icons.AutoMirrored.Rounded.ArrowForwardIos, null, Modifier.size(16.dp), acc.soft)
    }
  }
}

// ── Car info page ──

@Composable
fun ColumnScope.CarInfoPage(vm: ObdViewModel, onFacts: () -> Unit = {}) {
  val ctx = LocalContext.current
  val car = vm.activeCar
  val spec = car?.spec
  val conn = vm.conn == ConnState.CONNECTED

  // Identification can start when none is running and the app is either connected or able to quick
  // connect.
  GlossButton(
    stringResource(R.string.identify_btn), Modifier.fillMaxWidth(), Icons.Rounded.Search,
    enabled = !vm.identBusy && (conn || vm.canQuickConnect),
    height = 54.dp,
    onClick = { vm.identify() }
  )
  if (vm.identBusy) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      CircularProgressIndicator(Modifier.size(18.dp), LocalAccent.current.tint, 2.dp)
      Spacer(Modifier.width(10.dp))
      Text(stringResource(R.string.ident_busy), color = Pal.muted, fontSize = 14.sp)
    }
  }
  // A car without a spec is treated like no car at all and gets only the "none identified" card.
  if (car == null || spec == null) {
    InfoCard(stringResource(R.string.ident_none))
  } else {
    Text(car.name, color = Pal.text, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
    GroupBox {
      // The protocol is passed only while connected. A divider is drawn between rows but not above
      // the first.
      specRows(ctx, spec, car.vin, if (conn) vm.protocolName else "").forEachIndexed { i, (k, v) ->
        if (i > 0) RowDivider()
        Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 11.dp),
          verticalAlignment = Alignment.Top) {
          // Labels take 42% and values 58% of the row width, and both wrap inside their share.
          Text(k, color = Pal.muted, fontSize = 14.sp, modifier = Modifier.weight(0.42f))
          Spacer(Modifier.width(10.dp))
          Text(v, color = Pal.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.weight(0.58f))
        }
      }
    }
    // A short note is shown only when the spec's online flag is set.
    if (spec.online) Text(stringResource(R.string.ident_online), color = Pal.okText, fontSize = 12.sp)
    // Car facts — only when make and model are known.
    if (spec.make.isNotEmpty() && spec.model.isNotEmpty())
      GlossButton(stringResource(R.string.cf_open), Modifier.fillMaxWidth(), Icons.Rounded.FactCheck,
        style = BtnStyle.Outline, height = 50.dp, onClick = onFacts)
  }
  Text(stringResource(R.string.ident_note), color = Pal.faint, fontSize = 12.sp)
}

/**
 * Past findings are always dim, whatever their level. Otherwise level 3 or above is danger, 2 is
 * warn, and anything lower gets the light blue. For example, level 3 with past set is dim.
 */
private fun levelColor(level: Int, past: Boolean): Color = when {
  past -> Pal.dim
  level >= 3 -> Pal.danger
  level == 2 -> Pal.warn
  else -> Color(0xFF7FA8D8)
}

/** Card of preliminary diagnostic findings. */
@Composable
fun FindingsCard(vm: ObdViewModel, showEmpty: Boolean = true) {
  val ctx = LocalContext.current
  // With showEmpty false, as DiagPage passes, nothing at all is drawn before the first scan.
  if (vm.lastScan == 0L) {                      // no scan has run yet
    if (showEmpty) InfoCard(stringResource(R.string.diag_none))
    return
  }
  val list = vm.findings
  // Only a current (not past) finding of level 3 or above counts as active and turns the border
  // red.
  val active = list.any { !it.past && it.level >= 3 }
  // MIL is on but there are no findings — say so honestly, not "all ok".
  val milOnly = list.isEmpty() && vm.readiness?.milOn == true
  // milOnly is checked before the empty-list case, so an empty list with the MIL on gets a warn
  // border instead of the green "ok" one.
  val border = when {
    milOnly -> Pal.warn.copy(alpha = 0.4f)
    list.isEmpty() -> Pal.ok.copy(alpha = 0.4f)
    active -> Pal.danger.copy(alpha = 0.45f)
    else -> Pal.warn.copy(alpha = 0.4f)
  }
  DarkCard(Modifier.fillMaxWidth(),
    border = border, gradient = Brush.verticalGradient(listOf(Color(0xFF131C30), Color(0xFF111A2C)))) {
    Text(stringResource(R.string.diag_title), color = Pal.text, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
    Spacer(Modifier.height(8.dp))
    // This has no else branch. When findings exist, no status line is drawn and the rows below
    // stand for them.
    when {
      milOnly -> Text(stringResource(R.string.diag_mil_nocodes), color = Pal.warnText, fontSize = 14.sp)
      list.isEmpty() -> Text(stringResource(R.string.diag_ok), color = Pal.okText, fontSize = 14.sp)
    }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
      list.forEach { f -> FindingRow(ctx, f) }
    }
    Spacer(Modifier.height(10.dp))
    Text(stringResource(R.string.diag_scope), color = Pal.faint, fontSize = 12.sp)
  }
}

/**
 * Draws one finding with a coloured dot, a title, an explanation and any codes. The dot glows only
 * for a current finding of level 3 or above, and past findings get a suffix and muted title
 * colour.
 */
@Composable
private fun FindingRow(ctx: Context, f: Finding) {
  val c = levelColor(f.level, f.past)
  Row(verticalAlignment = Alignment.Top) {
    Box(modifier = Modifier.padding(top = 6.dp), contentAlignment = Alignment.TopStart) {
      Dot(c, 10.dp, glow = !f.past && f.level >= 3)
    }
    Spacer(Modifier.width(10.dp))
    Column(Modifier.weight(1f)) {
      Text(findingTitle(ctx, f.key) + (if (f.past) " · " + stringResource(R.string.diag_past) else ""),
        color = if (f.past) Pal.muted else Pal.text, fontSize = 15.sp, fontWeight = FontWeight.Bold)
      Text(findingText(ctx, f.key), color = Pal.muted, fontSize = 13.sp, modifier = Modifier.padding(top = 2.dp))
      // The codes row is left out for a finding with no codes. Otherwise the codes are joined with
      // ", " into diag_codes.
      if (f.codes.isNotEmpty()) Text(
        stringResource(R.string.diag_codes, f.codes.joinToString(", ")),
        color = Pal.faint, fontSize = 12.sp, modifier = Modifier.padding(top = 2.dp)
      )
    }
  }
}

/** Diagnostics screen: findings on top + starting a code read (or a quick connect). */
@Composable
fun ColumnScope.DiagPage(vm: ObdViewModel) {
  // The button stays usable while disconnected if a quick connect is possible. In that case a tap
  // runs quickConnect instead of scanCodes.
  val conn = vm.conn == ConnState.CONNECTED
  // The placeholder card is suppressed here, so before any scan this page shows only the button.
  FindingsCard(vm, showEmpty = false)
  GlossButton(
    stringResource(R.string.scan), Modifier.fillMaxWidth(), Icons.Rounded.Search,
    enabled = !vm.dtcBusy && (conn || vm.canQuickConnect),
    height = 52.dp,
    onClick = { if (conn) vm.scanCodes() else vm.quickConnect() }
  )
}
