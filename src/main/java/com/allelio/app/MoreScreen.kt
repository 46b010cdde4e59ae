/*
 * The "More" tab in Jetpack Compose: a grid of gradient tiles that each pass a route id to onOpen,
 * then the appearance and settings groups, a connect or disconnect button and the version line.
 * SubScreen maps route ids to a header title and a page composable, and any id it does not list
 * falls through to the adapter page. Every page reads ObdViewModel state as it recomposes and
 * writes back only through the view model's methods. Most of those writes go through
 * updateSettings with a copied Settings. The O2 page narrows live polling to two PIDs while it is
 * shown, and the language dialog's open flag is a MutableState owned by MoreScreen and passed down
 * to the rows that toggle it.
 */
package com.allelio.app

import android.app.Activity
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.ArrowForward
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.BatteryChargingFull
import androidx.compose.material.icons.rounded.Build
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.DirectionsCar
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.FactCheck
import androidx.compose.material.icons.rounded.Flip
import androidx.compose.material.icons.rounded.HealthAndSafety
import androidx.compose.material.icons.rounded.Language
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material.icons.rounded.LinkOff
import androidx.compose.material.icons.rounded.ManageSearch
import androidx.compose.material.icons.rounded.Memory
import androidx.compose.material.icons.rounded.MonitorHeart
import androidx.compose.material.icons.rounded.PhoneAndroid
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material.icons.rounded.Science
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material.icons.rounded.Speed
import androidx.compose.material.icons.rounded.Straighten
import androidx.compose.material.icons.rounded.TableChart
import androidx.compose.material.icons.rounded.TravelExplore
import androidx.compose.material.icons.rounded.VerifiedUser
import androidx.compose.material.icons.rounded.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.allelio.app.obd.Monitor
import com.allelio.app.obd.Pid
import com.allelio.app.obd.Pids
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Choices for the adapter protocol picker, as (code, label) pairs. The code string is what gets
 * stored in Settings.protocol. The picker draws them in this list order. Code "0" is shown with a
 * localized label instead of its entry here, both in AdapterPage and in the settings summary row.
 */
private val protocols = listOf(
    "0" to "Auto",
    "1" to "SAE J1850 PWM",
    "2" to "SAE J1850 VPW",
    "3" to "ISO 9141-2",
    "4" to "ISO 14230-4 KWP (5 baud)",
    "5" to "ISO 14230-4 KWP (fast)",
    "6" to "ISO 15765-4 CAN 11/500",
    "7" to "ISO 15765-4 CAN 29/500",
    "8" to "ISO 15765-4 CAN 11/250",
    "9" to "ISO 15765-4 CAN 29/250"
)

/**
 * Each tile and settings row passes a route id to onOpen, and the caller decides what that id
 * shows. onConnect is called only from the connect button, which appears while the view model is
 * not connected.
 */
@Composable
fun MoreScreen(vm: ObdViewModel, onConnect: () -> Unit, onOpen: (String) -> Unit) {
    // Needed outside composable calls: BuildInfo.version and the language-dialog callbacks both
    // take a plain Context.
    val ctx = LocalContext.current
    val a = LocalAccent.current
    val settings = vm.settings
    // Remembered so the scroll position survives recomposition of this screen.
    val scroll = rememberScrollState()
    // Open flag for the language dialog. SettingsRows sets it to true, and both dismissing the
    // dialog and picking a language set it back to false.
    val langDialog = remember { mutableStateOf(false) }

    // statusBarsPadding comes before verticalScroll, so the scrolling area starts below the status
    // bar. The padding after the scroll is applied inside the scrolled content.
    Column(
        Modifier.fillMaxSize().statusBarsPadding().verticalScroll(scroll).padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        ScreenTitle(stringResource(R.string.tab_more))

        // ====== Row: Car Info | Health ======
        Row(Modifier.height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Both tiles in each two-tile row take weight(1f), so they split the width left after
            // the 10.dp gap evenly. The Row's IntrinsicSize.Min height gives the row a definite
            // height measured from its children.
            BigTile(
                Modifier.weight(1f), Icons.Rounded.TravelExplore, stringResource(R.string.ident_title),
                Color(0xFF1E4A7A), Color(0xFF142A49), Color(0xFF8FD0FF)
            ) { onOpen("carinfo") }
            BigTile(
                Modifier.weight(1f), Icons.Rounded.HealthAndSafety, stringResource(R.string.diag_title),
                Color(0xFF6A2A2E), Color(0xFF34161A), Color(0xFFFF9C8F)
            ) { onOpen("diag") }
        }

        // ====== Row: ECUs | Utilities ======
        Row(Modifier.height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // The ECU count is appended only when the view model already holds ECUs. For example,
            // three ECUs turn the title into the ECU title followed by " · 3", while an empty list
            // leaves the bare title.
            BigTile(
                Modifier.weight(1f), Icons.Rounded.Memory, stringResource(R.string.ecu_title) +
                    (if (vm.ecus.isNotEmpty()) " · ${vm.ecus.size}" else ""),
                Color(0xFF26406A), Color(0xFF16223D), Color(0xFF9FC2FF)
            ) { onOpen("ecus") }
            BigTile(
                Modifier.weight(1f), Icons.Rounded.FactCheck, stringResource(R.string.cf_title),
                Color(0xFF4A2A6A), Color(0xFF26163A), Color(0xFFD5A8FF)
            ) { onOpen("facts") }
        }

        // ====== Row: VIN Trace (full width) ======
        Row(Modifier.height(IntrinsicSize.Min), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // As the only child with weight(1f), this tile takes the full row width.
            BigTile(
                Modifier.weight(1f), Icons.Rounded.ManageSearch, stringResource(R.string.vin_title),
                Color(0xFF2A5A6A), Color(0xFF16303A), Color(0xFF8FE3FF)
            ) { onOpen("vin") }
        }

        // ====== Row: I/M Readiness | O2 Sensors ======
        Row(Modifier.height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            BigTile(
                Modifier.weight(1f), Icons.Rounded.VerifiedUser, stringResource(R.string.readiness),
                Color(0xFF1E5A7A), Color(0xFF143049), Color(0xFF7FE6EE)
            ) { onOpen("readiness") }
            BigTile(
                Modifier.weight(1f), Icons.Rounded.MonitorHeart, stringResource(R.string.o2_test),
                Color(0xFF2C3F7A), Color(0xFF1A2448), Color(0xFFA9BBFF)
            ) { onOpen("o2") }
        }

        // ====== Row: Tests | Battery ======
        Row(Modifier.height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            BigTile(
                Modifier.weight(1f), Icons.Rounded.Science, stringResource(R.string.m6_title),
                Color(0xFF2A5A3A), Color(0xFF16301E), Color(0xFF8FF0B0)
            ) { onOpen("tests") }
            BigTile(
                Modifier.weight(1f), Icons.Rounded.BatteryChargingFull, stringResource(R.string.batt_title),
                Color(0xFF6A5A1E), Color(0xFF342C14), Color(0xFFFFE08F)
            ) { onOpen("battery") }
        }

        // ====== Row: Performance | Service Reset ======
        Row(Modifier.height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            BigTile(
                Modifier.weight(1f), Icons.Rounded.Speed, stringResource(R.string.perf_title),
                Color(0xFF6A1E3A), Color(0xFF34141E), Color(0xFFFF8FB8)
            ) { onOpen("perf") }
            BigTile(
                Modifier.weight(1f), Icons.Rounded.Build, stringResource(R.string.svc_title),
                Color(0xFF3A4A5A), Color(0xFF1E2833), Color(0xFFB8D0E8)
            ) { onOpen("service") }
        }

        // ====== Row: Heads-Up Display (full width) ======
        Row(Modifier.height(IntrinsicSize.Min), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // Full-width tile, laid out the same way as the VIN tile above.
            BigTile(
                Modifier.weight(1f), Icons.Rounded.Flip, stringResource(R.string.hud_title),
                Color(0xFF1E2A5A), Color(0xFF101633), Color(0xFF9FB0FF)
            ) { onOpen("hud") }
        }

        // ====== Row: Reports | My Cars ======
        Row(Modifier.height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            BigTile(
                Modifier.weight(1f), Icons.Rounded.Description, stringResource(R.string.reports),
                Color(0xFF5A3A1E), Color(0xFF2E1E14), Color(0xFFF5C46B)
            ) { onOpen("reports") }
            BigTile(
                Modifier.weight(1f), Icons.Rounded.DirectionsCar, stringResource(R.string.my_cars),
                Color(0xFF1E5A4A), Color(0xFF14302A), Color(0xFF6BE8B2)
            ) { onOpen("cars") }
        }


        // ====== Settings ======
        SectionLabel(stringResource(R.string.appearance))
        // A gradient of two identical colors paints the card in the flat surface color through
        // DarkCard's gradient parameter.
        DarkCard(Modifier.fillMaxWidth(), gradient = Brush.verticalGradient(listOf(Pal.surface, Pal.surface))) {
            AccentPicker(settings, vm)
        }

        // Inside the box, the settings rows come first, then the auto-connect switch row, with a
        // divider between them.
        GroupBox {
            // The GroupBox content lambda's ColumnScope is passed as this, and SettingsRows
            // declares it as an unused parameter.
            SettingsRows(vm, onOpen, settings, ctx, langDialog, this)
            RowDivider()
            // The switch sits in the trailing slot, so this row gets no click handler and no
            // chevron.
            ListRow(Icons.Rounded.Link, stringResource(R.string.auto_connect), trailing = { AutoConnectRow(settings, vm) })
        }

        // Only the CONNECTED state offers disconnect. Every other connection state shows the
        // connect button, which hands off to onConnect.
        if (vm.conn == ConnState.CONNECTED) {
            GlossButton(stringResource(R.string.disconnect), Modifier.fillMaxWidth(), Icons.Rounded.LinkOff, BtnStyle.Ghost, height = 50.dp) { vm.disconnect() }
        } else {
            GlossButton(stringResource(R.string.connect), Modifier.fillMaxWidth(), onClick = onConnect, height = 50.dp)
        }

        // The version string from BuildInfo is substituted into the about_line format resource.
        Text(stringResource(R.string.about_line, BuildInfo.version(ctx)), Modifier.fillMaxWidth().padding(top = 4.dp), color = Pal.dim, fontSize = 12.sp)
    }

    // The picker passes "" to follow the system language; AppLocale.set stores the tag, reloads
    // the strings and re-describes the codes.
    if (langDialog.value) {
        // The dialog is composed outside the scrolling Column, so it does not depend on the scroll
        // position.
        LanguageDialog(
            onDismiss = { setLanguageDialogOpen(langDialog, false) },
            onPick = { tag -> languageSelected(ctx, langDialog, tag) }
        )
    }
}

/**
 * A tappable tile. c1 and c2 are the gradient's start and end colors, c1 also serves as the card's
 * neon color, and tint colors both badges and their icons.
 */
@Composable
private fun BigTile(
    modifier: Modifier, icon: ImageVector, title: String, c1: Color, c2: Color, tint: Color, onClick: () -> Unit
) {
    // The whole card receives onClick, so the tile is one touch target.
    DarkCard(modifier, gradient = Brush.linearGradient(listOf(c1, c2)), neon = c1, onClick = onClick) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Small square badge behind the neon icon
            Box(
                Modifier.size(34.dp).clip(RoundedCornerShape(9.dp))
                    .background(tint.copy(alpha = 0.12f)),
                contentAlignment = Alignment.Center
            ) { Icon(icon, null, tint = tint, modifier = Modifier.size(17.dp)) }
            // Fixed gaps on each side of the title, so it uses whatever width the two badges
            // leave.
            Spacer(Modifier.width(8.dp))
            // weight(1f) lets the title take the remaining width, and maxLines = 2 lets long
            // titles wrap instead of pushing the arrow badge out.
            Text(
                title, Modifier.weight(1f),
                color = Color.White, fontWeight = FontWeight.Bold, fontSize = 12.5.sp, maxLines = 2,
                lineHeight = 15.sp, textAlign = TextAlign.Start
            )
            Spacer(Modifier.width(5.dp))
            // Small arrow in a round neon badge
            Box(
                Modifier.size(18.dp).clip(CircleShape)
                    .background(tint.copy(alpha = 0.18f)),
                contentAlignment = Alignment.Center
            ) {
                // The auto-mirrored arrow flips in right-to-left layouts.
                Icon(Icons.AutoMirrored.Rounded.ArrowForward, null, tint = tint,
                     modifier = Modifier.size(10.dp))
            }
        }
    }
}

/** A feature sub-screen, chosen by id: a back header with the title above a scrolling page. */

@Composable
fun SubScreen(id: String, vm: ObdViewModel, onBack: () -> Unit, onOpen: (String) -> Unit = {}) {
    // Picks the header title for the id. An unlisted id, including "adapter", gets the
    // adapter/protocol title, which matches the page chosen below.
    val title = stringResource(
        when (id) {
            "readiness" -> R.string.readiness
            "diag" -> R.string.diag_title
            "service" -> R.string.svc_title
            "perf" -> R.string.perf_title
            "ecus" -> R.string.ecu_title
            "battery" -> R.string.batt_title
            "cars" -> R.string.my_cars
            "carinfo" -> R.string.ident_title
            "reports" -> R.string.reports
            "o2" -> R.string.o2_test
            "facts" -> R.string.cf_title
            "tests" -> R.string.m6_title
            "units" -> R.string.units
            "vin" -> R.string.vin_title
            else -> R.string.adapter_protocol // "adapter" + fallback
        },
    )
    // The header row sits above a page column that fills the remaining height, and both stay
    // inside the status and navigation bar insets.
    Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
        Row(
            Modifier.fillMaxWidth().padding(start = 8.dp, top = 8.dp, end = 20.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The back arrow is itself the button. Its 48.dp box with 12.dp padding leaves a 24.dp
            // glyph inside a larger touch target, and the content description names the action for
            // accessibility.
            Icon(
                Icons.AutoMirrored.Rounded.ArrowBack, stringResource(R.string.back),
                Modifier.size(48.dp).clip(CircleShape).bouncy(onClick = onBack).padding(12.dp),
                tint = Pal.text,
            )
            // The title sits beside the back button and is not clickable.
            Text(title, color = Pal.text, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
        }
        // weight(1f) bounds the page to the height left under the header, which verticalScroll
        // needs to scroll inside that space. The padding comes after the scroll, so it is applied
        // inside the scrolled content.
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // `remember(onOpen)` keeps the same "open facts" lambda across recompositions until
            // `onOpen` changes.
            when (id) {
                "readiness" -> ReadinessPage(vm)
                "diag" -> DiagPage(vm)
                "service" -> ServicePage(vm)
                "perf" -> PerfPage(vm)
                "ecus" -> EcuPage(vm)
                "battery" -> BatteryPage(vm)
                "cars" -> CarsPage(vm)
                "carinfo" -> CarInfoPage(vm, remember(onOpen) { { onOpen("facts") } })
                "reports" -> ReportsPage(vm)
                "o2" -> O2Page(vm)
                "facts" -> CarFactsPage(vm)
                "tests" -> TestsPage(vm)
                "units" -> UnitsPage(vm)
                "vin" -> VinCheckPage(vm, remember(onOpen) { { onOpen("facts") } })
                else -> AdapterPage(vm)
            }
        }
    }
}

/**
 * Readiness page: an explanation, the inspection verdict, then either a hint card or a summary
 * card plus one row per supported monitor, and a refresh button while connected.
 */
@Composable
private fun ColumnScope.ReadinessPage(vm: ObdViewModel) {
    // Used by monitorName to resolve each monitor's display name.
    val ctx = LocalContext.current

    Text(stringResource(R.string.readiness_explain), color = Pal.muted, fontSize = 14.sp)

    // InspectionCard draws nothing when there is no readiness data or no supported monitor.
    InspectionCard(vm)

    // r is null both when readiness was never read and when none of its monitors are supported.
    // Either way, the hint card below is shown.
    val r = vm.readiness?.takeIf { rd -> rd.monitors.any { it.supported } }
    // The hint depends on the connection: while connected it says no readiness data is available,
    // otherwise it asks the user to connect first.
    if (r == null) {
        InfoCard(
            stringResource(
                if (vm.conn == ConnState.CONNECTED) R.string.readiness_none
                else R.string.connect_first
            )
        )
    } else {
        // Only supported monitors are counted. For example, with 6 supported monitors of which 4
        // are complete, ready = 4 and the summary reads 4 of 6.
        val mons = r.monitors.filter { it.supported }
        val ready = mons.count { it.complete }
        DarkCard(modifier = Modifier.fillMaxWidth()) {
            ReadinessPageContent(ready, mons)
        }
        GroupBox {
            ReadinessRow(mons, ctx)
        }
    }

    // Re-read readiness from the car.
    if (vm.conn == ConnState.CONNECTED) {
        // Disabled while vm.dtcBusy is true, so a read that is already running is not started
        // again.
        GlossButton(
            stringResource(R.string.refresh),
            Modifier.fillMaxWidth(), Icons.Rounded.Refresh, BtnStyle.Ghost,
            enabled = !vm.dtcBusy, height = 50.dp,
            onClick = { vm.scanCodes() }
        )
    }
}

/**
 * Inspection verdict from the readiness monitors: MIL on fails, all supported monitors complete
 * passes, one left is almost ready, none complete means the codes were recently cleared.
 */
@Composable
private fun InspectionCard(vm: ObdViewModel) {
    // Nothing is drawn until readiness data exists.
    val r = vm.readiness ?: return
    val mons = r.monitors.filter { it.supported }
    // With no supported monitors, no verdict can be given, so the card is skipped.
    if (mons.isEmpty()) return
    val left = mons.count { !it.complete }
    // The order of the branches decides overlaps. MIL on fails even when every monitor is
    // complete. left == 1 is checked before "none complete", so a single supported monitor that is
    // incomplete reads "almost" rather than "cleared". With 5 supported monitors: 0 complete gives
    // cleared, 3 complete (left = 2) gives not ready, and 4 complete gives almost.
    val (res, c) = when {
        r.milOn -> R.string.insp_fail to Pal.dangerText
        left == 0 -> R.string.insp_pass to Pal.okText
        left == 1 -> R.string.insp_almost to Pal.warnText
        mons.none { it.complete } -> R.string.insp_cleared to Pal.warnText
        else -> R.string.insp_notready to Pal.warnText
    }
    // The border repeats the verdict color at 45% alpha.
    DarkCard(Modifier.fillMaxWidth(), border = c.copy(alpha = 0.45f)) {
        Text(stringResource(R.string.insp_title), color = Pal.muted, fontSize = 13.sp)
        Spacer(Modifier.height(4.dp))
        Text(stringResource(res), color = c, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
}

/** Readiness card content: ready/total summary and a progress bar that turns "ok" when all are ready. */
@Composable
private fun ColumnScope.ReadinessPageContent(ready: Int, mons: List<Monitor>) {
    // The ready_count format takes the complete count and the supported total, in that order.
    Text(stringResource(R.string.ready_count, ready, mons.size), color = Pal.text, fontSize = 18.sp,
        fontWeight = FontWeight.ExtraBold)
    Spacer(Modifier.height(8.dp))
    // The empty-list guard avoids 0 / 0f, which is NaN. The bar turns Pal.ok only when every
    // monitor is ready. For example, 4 of 6 gives about 0.67 with the default color, because null
    // leaves the color choice to ProgressBar.
    ProgressBar(if (mons.isEmpty()) 0f else ready / mons.size.toFloat(), color = if (ready == mons.size) Pal.ok else null)
}

/**
 * Draws the readiness monitor rows of the readiness page.
 */
@Composable
private fun ColumnScope.ReadinessRow(mons: List<Monitor>, ctx: Context) {
        // A divider goes between rows only, never above the first one.
        mons.forEachIndexed { i, m ->
            if (i > 0) RowDivider()
            Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 14.dp), Arrangement.Start, Alignment.CenterVertically) {
                // A check icon marks a complete monitor and a clock icon marks an incomplete one,
                // with matching ok and warn colors.
                Icon(if (m.complete) Icons.Rounded.CheckCircle else Icons.Rounded.Schedule, null,
                    modifier = Modifier.size(22.dp), tint = if (m.complete) Pal.ok else Pal.warn)
                Spacer(Modifier.width(12.dp))
                // weight(1f) keeps the monitor name flexible, so the ready or not-ready label
                // stays right-aligned.
                Text(monitorName(ctx, m.key), modifier = Modifier.weight(1f),
                    color = Pal.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Text(stringResource(if (m.complete) R.string.mon_ready else R.string.mon_not_ready),
                    color = if (m.complete) Pal.okText else Pal.warnText,
                    fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
        }
}

/**
 * O2 page: while this page is composed it narrows polling to two PIDs and draws one card per PID.
 */
@Composable
private fun ColumnScope.O2Page(vm: ObdViewModel) {
    val accent = LocalAccent.current

    // Poll only the two O2 sensors while this page is shown.
    DisposableEffect(Unit) { o2PageEffect(vm) }

    // The explanation text is shown whether or not the adapter is connected.
    Text(stringResource(R.string.o2_explain), color = Pal.muted, fontSize = 14.sp)

    // This early return comes after the DisposableEffect call, so the polling set is still applied
    // while disconnected.
    if (vm.conn != ConnState.CONNECTED) {
        InfoCard(stringResource(R.string.connect_first))
        return
    }

    // Each PID is paired with its chart and reading color. The first one takes the current accent
    // tint. O2Row gives the first code the front-sensor hints and the other code the rear ones.
    listOf(
        0x14 to accent.tint,
        0x15 to Color(0xFFA9BBFF)
    ).forEach { (code, color) ->
        val p = Pids.get(code) ?: return@forEach
        // Stays null until a first reading arrives. The card then shows "—".
        val v = vm.live[code]
        // The card is drawn even before a reading arrives. O2Row handles the null value.
        DarkCard(modifier = Modifier.fillMaxWidth()) {
            O2Row(vm, code, v, color, p)
        }
    }
}

/**
 * Runs when the effect enters composition. Compose calls the returned result's dispose when the
 * page leaves, which is where O2PageDisposable takes over.
 */
private fun DisposableEffectScope.o2PageEffect(vm: ObdViewModel): DisposableEffectResult {
    // Replaces whatever set of PIDs the view model was polling with these two codes.
    vm.screenPids = setOf(0x14, 0x15)
    return O2PageDisposable(vm)
}

// Card content for one O2 sensor: name, live reading, chart and a health hint.
@Composable
private fun ColumnScope.O2Row(vm: ObdViewModel, pid: Int, v: PidValue?, color: Color, p: Pid) {
    // The name sits on the left and the latest value on the right, formatted to two decimals with
    // the volt unit. It shows "—" when there is no value yet.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(stringResource(p.name), color = Pal.text, fontSize = 15.sp,
            fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        Text(v?.let { "${num(it.value,2)} ${stringResource(R.string.u_v)}" } ?: "—", color = color, fontSize = 18.sp,
            fontWeight = FontWeight.ExtraBold)
    }
    Spacer(Modifier.height(10.dp))
    // When the PID is not in vm.supported, a notice replaces the chart and the hint.
    if (pid !in vm.supported) {
        Text(stringResource(R.string.not_supported), color = Pal.faint, fontSize = 13.sp)
    } else {
        // A missing value charts as an empty history.
        val hist = v?.history ?: emptyList()
        // The chart is drawn with fixed bounds of 0f and 1f instead of bounds fitted to the data.
        LineChart(hist, color, Modifier.fillMaxWidth().height(110.dp), 0f, 1f)
        // Health hint from the spread of the recorded history
        // Fewer than 15 samples gives no hint, since a short history says little about spread.
        if (hist.size >= 15) {
            // The spread is max minus min over the whole history. For example, samples ranging
            // from 0.1 to 0.8 give 0.7.
            val range = hist.max() - hist.min()
            // The thresholds point in opposite directions. The front sensor is ok when the spread
            // is above 0.5 (0.7 passes). The rear sensor is ok when the spread is below 0.3, so a
            // 0.6 to 0.75 history (0.15) passes and a 0.1 to 0.8 one fails.
            val (label, c) = if (pid == 0x14) {
                if (range > 0.5f) stringResource(R.string.o2_front_ok) to Pal.okText
                else stringResource(R.string.o2_front_lazy) to Pal.warnText
            } else {
                if (range < 0.3f) stringResource(R.string.o2_rear_ok) to Pal.okText
                else stringResource(R.string.o2_rear_bad) to Pal.warnText
            }
            Spacer(Modifier.height(8.dp))
            Text(label, color = c, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
    }
}

// Reports section of the screen: its heading, the button that builds the HTML report, the notice
// shown while no scan exists, and the list of saved files.
@Composable
private fun ColumnScope.ReportsPage(vm: ObdViewModel) {
    // These three values are shared with generateReport: the context for toasts and strings, a
    // scope tied to this page, and the in-progress flag.
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered, so the flag survives recomposition while the report is being built.
    val making = remember { mutableStateOf(false) }

    Text(stringResource(R.string.reports_explain), color = Pal.muted, fontSize = 14.sp)
    // The button is enabled only after a scan (lastScan > 0) and while no report is being built.
    // The toast inside onClick covers the lastScan == 0L case if the handler is reached anyway.
    GlossButton(stringResource(R.string.make_report), Modifier.fillMaxWidth(), Icons.Rounded.Description,
        enabled = vm.lastScan > 0 && !making.value,
        onClick = {
            if (vm.lastScan == 0L) { Toast.makeText(ctx, ctx.getString(R.string.report_need_scan), Toast.LENGTH_LONG).show(); return@GlossButton }
            generateReport(scope, making, ctx, vm)
        })
    // An inline reminder matching the disabled button.
    if (vm.lastScan == 0L) Text(stringResource(R.string.report_need_scan), color = Pal.faint, fontSize = 13.sp)

    // Files are shown in reverse of their stored order in vm.data.files.
    val files = vm.data.files.reversed()
    SectionLabel(stringResource(R.string.saved_files))
    // The list uses a GroupBox only when there is at least one file. Otherwise a single notice
    // card is shown.
    if (files.isEmpty()) InfoCard(stringResource(R.string.no_files))
    else GroupBox { ReportFiles(files, ctx, vm) }
    Text(stringResource(R.string.downloads_folder), color = Pal.faint, fontSize = 13.sp)
}

// Click handler of the report button: marks the report as in progress and builds it in the background.
private fun generateReport(scope: CoroutineScope, making: MutableState<Boolean>, ctx: Context, vm: ObdViewModel) {
    // The flag is set before launching, so the button disables on the next frame and a second tap
    // cannot start another build.
    making.value = true
    // The scope comes from rememberCoroutineScope, so the job is cancelled when the page leaves
    // composition. The flag is also passed into reportsPageExport.
    scope.launch {
        // runCatching swallows any failure from building or opening the report, so the next line
        // always clears the in-progress flag.
        runCatching { reportsPageExport(ctx, vm, making) }
        // This reset runs after success or any caught failure. It does not run if the coroutine is
        // cancelled.
        making.value = false
    }
}

// ── saved files (reports + recordings) ──
@Composable private fun ColumnScope.ReportFiles(files: List<SavedFile>, ctx: Context, vm: ObdViewModel) {
    // Dividers go only between file rows.
    files.forEachIndexed { i, f ->
        if (i > 0) RowDivider()
        // Recordings are CSV; every other mime type (the HTML report) gets the report icon, tint
        // and label.
        val isReport = f.mime != "text/csv"
        // The clickable sits before the padding, so the whole padded row is the touch target. A
        // missing file produces a toast and removal from the list. If no app can open the file, a
        // toast is shown instead.
        Row(Modifier.fillMaxWidth()
            // A file that no longer exists is dropped from the list; otherwise it is opened in an external app.
            .clickable { if (!Exporter.exists(ctx, f)) { Toast.makeText(ctx, R.string.file_gone, Toast.LENGTH_LONG).show(); vm.removeFile(f) } else if (!Exporter.open(ctx, f)) Toast.makeText(ctx, R.string.no_app_to_open, Toast.LENGTH_LONG).show() }
            .padding(start = 14.dp, top = 10.dp, end = 4.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // The icon and its color follow isReport: a red document icon for reports and a green
            // table icon for CSV recordings.
            Icon(if (isReport) Icons.Rounded.Description else Icons.Rounded.TableChart, null, Modifier.size(26.dp), tint = if (isReport) Color(0xFFFF8A8A) else Color(0xFF6BE8B2))
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(stringResource(if (isReport) R.string.file_report else R.string.file_recording), color = Pal.text, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                // f.time is treated as epoch milliseconds and formatted with a medium date and
                // short time in the device locale.
                Text(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(f.time)), color = Pal.muted, fontSize = 12.sp)
            }
            // The share icon is its own click target inside the clickable row, so tapping it
            // shares the file instead of opening it.
            Icon(Icons.Rounded.Share, stringResource(R.string.share), Modifier.size(48.dp).clip(CircleShape).bouncy(onClick = { Exporter.share(ctx, f) }).padding(12.dp), tint = LocalAccent.current.tint)
        }
    }
}

/** Manages the garage of cars (list, choosing the active one, add / rename / delete). */
@Composable
private fun ColumnScope.CarsPage(vm: ObdViewModel) {
    // Each dialog is driven by its own remembered state. A non-null car opens the rename or delete
    // dialog for that car, and add opens the name dialog.
    var rename by remember { mutableStateOf<Car?>(null) }
    var delete by remember { mutableStateOf<Car?>(null) }
    var add    by remember { mutableStateOf(false) }
    // Read on each recomposition, so adding, renaming or deleting a car redraws the list.
    val cars = vm.data.cars

    if (cars.isEmpty()) InfoCard(stringResource(R.string.cars_empty))

    // The active car is the one whose id equals settings.activeCarId. At most one card matches
    // when ids are unique.
    cars.forEach { c ->
        val active = c.id == vm.settings.activeCarId
        // The accent is read inside the loop to color the active card's border.
        val a = LocalAccent.current
        DarkCard(modifier = Modifier.fillMaxWidth(),
            border = if (active) a.tint.copy(alpha = .55f) else Pal.line,
            onClick = { vm.selectCar(c.id) }) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(c.name, color = Pal.text, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    // The VIN line appears only when the stored VIN is not blank.
                    if (c.vin.isNotBlank())
                        Text(c.vin, color = Pal.faint, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
                }
                // The edit and delete buttons only store the car in dialog state. The actual
                // change happens when the dialog confirms.
                GlossIconButton(Icons.Rounded.Edit, onClick = { rename = c })
                Spacer(Modifier.width(6.dp))
                GlossIconButton(Icons.Rounded.Delete, onClick = { delete = c }, tintRed = true)
                if (active) {
                    Spacer(Modifier.width(6.dp))
                    // The check mark only marks the active car, so its click does nothing.
                    GlossIconButton(Icons.Rounded.CheckCircle, onClick = {}, active = true)
                }
            }
        }
    }

    // The outline button opens the add-car name dialog.
    GlossButton(stringResource(R.string.add_car), Modifier.fillMaxWidth(),
        icon = Icons.Rounded.Add, style = BtnStyle.Outline, height = 50.dp) { add = true }

    Text(stringResource(R.string.cars_note), color = Pal.faint, fontSize = 13.sp)

    // rename dialog
    rename?.let { c ->
        NameDialog(title = stringResource(R.string.car_name),
            initial = c.name, onDismiss = { rename = null },
            onDone = { vm.renameCar(c.id, it); rename = null })
    }
    // add-car dialog
    if (add) {
        // Opens with an empty name. Confirming adds the car and closes the dialog, while
        // dismissing only closes it.
        NameDialog(title = stringResource(R.string.add_car),
            initial = "", onDismiss = { add = false },
            onDone = { vm.addCar(it); add = false })
    }
    // delete confirmation
    delete?.let { c ->
        AlertDialog(onDismissRequest = { delete = null },
            confirmButton = { TextButton(onClick = { vm.deleteCar(c.id); delete = null }) { Text(stringResource(R.string.delete)) } },
            dismissButton = { TextButton(onClick = { delete = null }) { Text(stringResource(R.string.cancel)) } },
            title = { Text(c.name, fontWeight = FontWeight.Bold) },
            text  = { Text(stringResource(R.string.delete_car_text)) })
    }
}

/**
 * Units page: each switch writes exactly one Settings field through a copy, leaving the other
 * fields as they were.
 */
@Composable private fun ColumnScope.UnitsPage(vm: ObdViewModel) {
    val s = vm.settings
    GroupBox {
        // The miles and Fahrenheit switches are independent. Each trailing switch is passed as the
        // row's trailing lambda.
        ListRow(Icons.Rounded.Straighten, stringResource(R.string.use_miles)) { AccentSwitch(s.miles) { v -> vm.updateSettings { it.copy(miles = v) } } }; RowDivider()
        ListRow(Icons.Rounded.Straighten, stringResource(R.string.use_fahrenheit)) { AccentSwitch(s.fahrenheit) { v -> vm.updateSettings { it.copy(fahrenheit = v) } } }; RowDivider()
        // kmPerL only switches the consumption unit between km/L and L/100 km, as unitsSummary
        // shows.
        ListRow(Icons.Rounded.Straighten, stringResource(R.string.use_kmpl)) { AccentSwitch(s.kmPerL) { v -> vm.updateSettings { it.copy(kmPerL = v) } } }
    }
}

/**
 * The Adapter page: the connected adapter, the remembered adapter (name, or its address when the
 * name is empty) with a button to forget it, the protocol picker and the connection log.
 */
@Composable
private fun ColumnScope.AdapterPage(vm: ObdViewModel) {
    // The device card is shown only while connected.
    if (vm.conn == ConnState.CONNECTED) DarkCard(Modifier.fillMaxWidth()) {
        // A null device or device name shows as empty text.
        Text(vm.connDevice?.name ?: "", color = Pal.text, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        // Adapter firmware and protocol, skipping whichever is still unknown
        val line = listOf(vm.elmVersion, vm.protocolName).filter { it.isNotEmpty() }.joinToString(" · ")
        // When both the firmware and the protocol are empty, this line is an empty string.
        Text(line, color = Pal.muted, fontSize = 13.sp)
        // The VIN line appears once a VIN has been read.
        if (vm.vin.isNotEmpty()) Text("VIN ${vm.vin}", color = Pal.muted, fontSize = 13.sp)
    }
    // Read on every recomposition, so this page redraws when updateSettings changes the settings.
    val s = vm.settings
    // This card is always shown, even after the adapter has been forgotten.
    DarkCard {
        Text(stringResource(R.string.last_adapter), color = Pal.muted, fontSize = 12.sp)
        // The name is used when it is non-empty, otherwise the address. When both are empty, the
        // text is blank.
        Text(
            s.lastName.ifEmpty { s.lastAddress },
            color = Pal.text,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(8.dp))
        // Forgetting clears both the name and the address in one settings update.
        GlossButton(
            stringResource(R.string.forget_adapter),
            Modifier.fillMaxWidth(),
            style = BtnStyle.Danger,
            height = 44.dp,
            onClick = { vm.updateSettings { it.copy(lastName = "", lastAddress = "") } },
        )
    }
    GroupBox {
        // Both the row click and the radio button write the same code, so tapping anywhere on the
        // row selects it.
        protocols.forEachIndexed { i, (code, name) ->
            if (i > 0) RowDivider()
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable { vm.updateSettings { it.copy(protocol = code) } }
                    .padding(horizontal = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Exactly one radio is selected when the stored protocol matches a listed code. An
                // unknown stored value selects none.
                RadioButton(
                    selected = s.protocol == code,
                    onClick = { vm.updateSettings { it.copy(protocol = code) } },
                )
                // Code "0" is shown with its own label instead of "code · name".
                Text(
                    if (code == "0") stringResource(R.string.auto) else "$code \u00b7 $name",
                    color = Pal.text,
                    fontSize = 14.sp,
                )
            }
        }
    }

    // Log, in every case
    var showLog by remember { mutableStateOf(false) }
    // The log button appears only when the view model reports a log.
    vm.hasLog.let {
        if (it) {
            GlossButton(
                stringResource(R.string.conn_log), Modifier.fillMaxWidth(),
                Icons.Rounded.Description, BtnStyle.Ghost, height = 48.dp, onClick = { showLog = true },
            )
        }
    }
    // The dialog closes through its callback, which resets the local flag.
    if (showLog) LogDialog(vm) { showLog = false }
}

// Row of accent swatches; the selected one is outlined and shows a check mark.
@Composable
private fun ColumnScope.AccentPicker(settings: Settings, vm: ObdViewModel) {
    // A heading, then one swatch for each entry in Accents, each with an equal share of the width.
    Text(stringResource(R.string.gauge_color), color = Pal.text, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(12.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        for (i in Accents.indices) {
            val a = Accents[i]
            // settings.accent is an index into Accents; a value outside that range leaves no
            // swatch marked as selected.
            val sel = i == settings.accent
            // The same shape is used for the clip and the border, so the outline follows the
            // rounded corners.
            val shape = RoundedCornerShape(12.dp)
            // One callback is remembered per view model and index, so recomposition does not
            // allocate new lambdas for unchanged swatches. It stores the index i as
            // settings.accent.
            val onClick = remember(vm, i) { { vm.updateSettings { it.copy(accent = i) } } }
            // The role is RadioButton, so accessibility treats the swatches as a single-choice
            // group.
            Box(
                Modifier.weight(1f)
                    .height(42.dp)
                    .clip(shape)
                    .background(Brush.linearGradient(listOf(a.light, a.dark)))
                    .border(
                        width = if (sel) 2.dp else 1.dp,
                        color = if (sel) Pal.text else Color.White.copy(alpha = 0.25f),
                        shape = shape,
                    )
                    .bouncy(role = Role.RadioButton, onClick = onClick),
                contentAlignment = Alignment.Center,
            ) {
                // The accent's name is the content description of the check icon, so only the
                // selected swatch is announced by name.
                if (sel) Icon(Icons.Rounded.Check, stringResource(a.name), Modifier.size(20.dp), tint = Pal.onAccent)
            }
        }
    }
}

@Composable
private fun RowScope.AutoConnectRow(settings: Settings, vm: ObdViewModel) {
    // Remembered per view model, so the switch keeps the same callback across recompositions.
    val onChange = remember(vm) { { v: Boolean -> vm.updateSettings { it.copy(autoConnect = v) } } }
    AccentSwitch(checked = settings.autoConnect, onChange = onChange)
}

/** Trailing switch for the alarms setting. */
@Composable
private fun AlarmsRowContent(s: Settings, vm: ObdViewModel, @Suppress("UNUSED_PARAMETER") scope: RowScope) {
    // The callback is remembered per view model and delegates to setAlarms.
    val set = remember(vm) { { v: Boolean -> setAlarms(vm, v) } }
    AccentSwitch(s.alarms, set)
}

/**
 * Writes only the alarms field and keeps the rest of Settings.
 */
private fun setAlarms(vm: ObdViewModel, value: Boolean) = vm.updateSettings { it.copy(alarms = value) }

/** Trailing switch for the keep-screen-on setting. */
@Composable
private fun KeepScreenRowContent(s: Settings, vm: ObdViewModel, @Suppress("UNUSED_PARAMETER") scope: RowScope) {
    // Writes only keepScreenOn and keeps the rest of Settings.
    val set = remember(vm) { { v: Boolean -> vm.updateSettings { x -> x.copy(keepScreenOn = v) } } }
    AccentSwitch(s.keepScreenOn, set)
}

/** The preference rows inside the settings group box. */
@Composable
private fun SettingsRows(
    vm: ObdViewModel,
    onOpen: (String) -> Unit,
    s: Settings,
    ctx: Context,
    langDialog: MutableState<Boolean>,
    @Suppress("UNUSED_PARAMETER") scope: ColumnScope,
) {
    // Display name of the current locale, or a fallback label when it isn't in the list
    val langName = AppLocale.languages.firstOrNull { it.first == AppLocale.current(ctx) }
        ?.second ?: stringResource(R.string.as_phone)
    // Remembered without keys, so it holds on to the first langDialog passed in. MoreScreen
    // remembers that state, so the object stays the same.
    val toLangDialog = remember { { setLanguageDialogOpen(langDialog, true) } }
    ListRow(Icons.Rounded.Language, stringResource(R.string.language), value = langName, onClick = toLangDialog)
    RowDivider()
    // Each navigation lambda is re-created only when onOpen changes.
    val toUnits = remember(onOpen) { { onOpen("units") } }
    // The value column shows the current units summary.
    ListRow(Icons.Rounded.Straighten, stringResource(R.string.units), value = unitsSummary(vm), onClick = toUnits)
    RowDivider()
    // The summary shows the localized "auto" for code "0" and the raw code for any other value,
    // such as "6".
    val protocolLabel = if (s.protocol == "0") stringResource(R.string.auto) else s.protocol
    val toAdapter = remember(onOpen) { { onOpen("adapter") } }
    ListRow(Icons.Rounded.Memory, stringResource(R.string.adapter_protocol), value = protocolLabel, onClick = toAdapter)
    RowDivider()
    // The alarms and keep-screen rows use trailing switches, so they are not clickable rows and
    // have no chevron.
    ListRow(Icons.Rounded.Warning, stringResource(R.string.alarm_setting), trailing = { AlarmsRowContent(s, vm, this) })
    RowDivider()
    ListRow(Icons.Rounded.PhoneAndroid, stringResource(R.string.keep_screen), trailing = { KeepScreenRowContent(s, vm, this) })
}

/**
 * The single place the language dialog's open flag is written.
 */
private fun setLanguageDialogOpen(langDialog: MutableState<Boolean>, open: Boolean) { langDialog.value = open }

/** Closes the language dialog and applies the chosen tag when the context is an activity. */
private fun languageSelected(ctx: Context, langDialog: MutableState<Boolean>, tag: String) {
    // The dialog is closed first. When the context is not an Activity, the chosen tag is ignored.
    setLanguageDialogOpen(langDialog, false)
    (ctx as? Activity)?.let { AppLocale.set(it, tag) }
}

/** The dismiss button of the language dialog. */
@Composable
private fun LanguageDialogOkButton(onDismiss: () -> Unit) {
    // Only closes the dialog. It does not apply a language.
    TextButton(onClick = onDismiss) { Text(stringResource(R.string.ok)) }
}

/** Language dialog list (one compact column: "follow system" plus the available languages); a tap reports the language tag. */
@Composable
private fun LanguageList(onPick: (String) -> Unit, cur: String) {
    // The list scrolls, so a long language list fits inside the dialog.
    Column(Modifier.verticalScroll(rememberScrollState())) {
        // The follow-system entry with an empty tag comes first, followed by the (tag, name) pairs
        // from AppLocale.languages.
        for ((tag, name) in listOf("" to stringResource(R.string.as_phone)) + AppLocale.languages) {
            // Tapping the row or its radio reports the same tag.
            Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).clickable { onPick(tag) }
                    .padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                // A row is selected when its tag equals cur.
                RadioButton(selected = tag == cur, onClick = { onPick(tag) })
                Text(name, fontSize = 16.sp)
            }
        }
    }
}

/** Builds the "distance · temperature · consumption" units line from the current settings. */
@Composable
private fun unitsSummary(vm: ObdViewModel): String {
    // Read on each call, so the summary reflects the latest settings.
    val s = vm.settings
    // Each flag picks one unit string. For example, miles on, Fahrenheit off and kmPerL off give
    // mi · °C · L/100 km, in the resources' wording.
    val dist = stringResource(if (s.miles) R.string.u_mi else R.string.u_km)
    val temp = stringResource(if (s.fahrenheit) R.string.u_f else R.string.u_c)
    val cons = stringResource(if (s.kmPerL) R.string.u_kmpl else R.string.u_l100)
    // Joined in fixed order distance · temperature · consumption; the consumption unit follows
    // kmPerL on its own.
    return listOf(dist, temp, cons).joinToString(" · ")
}

/* ===================== components ===================== */

@Composable
fun AccentSwitch(checked: Boolean, onChange: (Boolean) -> Unit) {
    // The checked track and border use the current accent's mid color, and the unchecked state
    // uses fixed palette colors.
    val a = LocalAccent.current
    Switch(
        checked = checked,
        onCheckedChange = onChange,
        colors = SwitchDefaults.colors(
            checkedThumbColor = Color.White,
            checkedTrackColor = a.mid,
            checkedBorderColor = a.mid,
            uncheckedThumbColor = Pal.faint,
            uncheckedTrackColor = Color(0xFF1B2740),
            uncheckedBorderColor = Pal.lineStrong,
        ),
    )
}

@Composable
private fun LanguageDialog(onDismiss: () -> Unit, onPick: (String) -> Unit) {
    val ctx = LocalContext.current
    // Read when the dialog composes, to mark the current choice in the list.
    val cur = AppLocale.current(ctx)
    // Picking a row calls onPick, which closes the dialog; the OK button only dismisses it.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { LanguageDialogOkButton(onDismiss) },
        title = { Text(stringResource(R.string.language), color = Pal.text, fontWeight = FontWeight.Bold) },
        text = { LanguageList(onPick, cur) },
    )
}

/**
 * Settings-style row inside a GroupBox: optional icon, title (and subtitle), then either a value
 * with an arrow (when [onClick] is set) or the [trailing] content, e.g. a switch.
 */
@Composable
fun ListRow(
    icon: ImageVector?,
    title: String,
    subtitle: String? = null,
    value: String? = null,
    onClick: (() -> Unit)? = null,
    trailing: (@Composable RowScope.() -> Unit)? = null,
) {
    // The clickable is added only when onClick is set, so switch rows stay non-clickable. heightIn
    // keeps each row at least 52.dp tall.
    Row(
        Modifier.fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .heightIn(min = 52.dp)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Without an icon, the title starts at the row padding with no spacer.
        if (icon != null) {
            Icon(icon, null, Modifier.size(22.dp), tint = LocalAccent.current.tint)
            Spacer(Modifier.width(12.dp))
        }
        // weight(1f) lets the title column take the remaining width, which pushes the value and
        // the trailing content to the end.
        Column(Modifier.weight(1f)) {
            Text(title, color = Pal.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            if (subtitle != null) Text(subtitle, color = Pal.muted, fontSize = 12.sp)
        }
        // The value is shown on one line whenever it is given, independent of the trailing
        // content.
        if (value != null) Text(value, color = Pal.muted, fontSize = 13.sp, maxLines = 1)
        // Trailing content takes priority. The chevron appears only when there is no trailing
        // content and the row is clickable, so a value row with onClick shows the value followed
        // by a chevron.
        if (trailing != null) trailing()
        else if (onClick != null) Icon(Icons.Rounded.ChevronRight, null, Modifier.size(18.dp), tint = Pal.dim)
    }
}

/** Small round icon button: red for destructive actions, accent-filled when [active]. */
@Composable
fun GlossIconButton(icon: ImageVector, onClick: () -> Unit, tintRed: Boolean = false, active: Boolean = false) {
    // A 38.dp circular button. Active buttons get an accent-tinted fill and border, and inactive
    // ones use the surface3 and line colors.
    val a = LocalAccent.current
    Box(
        Modifier.size(38.dp).clip(CircleShape)
            .background(if (active) a.tint.copy(alpha = 0.18f) else Pal.surface3)
            .border(1.dp, if (active) a.tint.copy(alpha = 0.5f) else Pal.line, CircleShape)
            .bouncy(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // tintRed is checked first, so a red button stays red even when active.
        Icon(icon, null, Modifier.size(19.dp), tint = if (tintRed) Pal.dangerText else if (active) a.tint else Pal.muted)
    }
}
