package com.allelio.app

import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowForward
import androidx.compose.material.icons.rounded.BatteryChargingFull
import androidx.compose.material.icons.rounded.Build
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.DirectionsCar
import androidx.compose.material.icons.rounded.FactCheck
import androidx.compose.material.icons.rounded.Flip
import androidx.compose.material.icons.rounded.HealthAndSafety
import androidx.compose.material.icons.rounded.LinkOff
import androidx.compose.material.icons.rounded.ManageSearch
import androidx.compose.material.icons.rounded.Memory
import androidx.compose.material.icons.rounded.MonitorHeart
import androidx.compose.material.icons.rounded.Science
import androidx.compose.material.icons.rounded.Speed
import androidx.compose.material.icons.rounded.TravelExplore
import androidx.compose.material.icons.rounded.VerifiedUser
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.os.LocaleListCompat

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
 * Tiles and rows navigate by passing a route string to onOpen. onConnect is offered only while not
 * connected.
 */
@Composable
fun MoreScreen(vm: ObdViewModel, onConnect: () -> Unit, onOpen: (String) -> Unit) {
    val ctx = LocalContext.current
    val a = LocalAccent.current
    val settings = vm.settings
    val scroll = rememberScrollState()
    var langDialog by remember { mutableStateOf(false) }

    Column(
        Modifier.fillMaxSize().statusBarsPadding().verticalScroll(scroll).padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        ScreenTitle(stringResource(R.string.tab_more))

        // ====== 1 ряд: Car Info | Health ======
        Row(Modifier.height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Each row uses IntrinsicSize.Min height with weight(1f) tiles, so the two tiles split
            // the width evenly with a 10 dp gap.
            BigTile(
                Modifier.weight(1f), Icons.Rounded.TravelExplore, stringResource(R.string.ident_title),
                Color(0xFF1E4A7A), Color(0xFF142A49), Color(0xFF8FD0FF)
            ) { onOpen("carinfo") }
            BigTile(
                Modifier.weight(1f), Icons.Rounded.HealthAndSafety, stringResource(R.string.diag_title),
                Color(0xFF6A2A2E), Color(0xFF34161A), Color(0xFFFF9C8F)
            ) { onOpen("diag") }
        }

        // ====== 2 ряд: ECUs | Utilities ======
        Row(Modifier.height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // The ECU count is added to the title only when at least one ECU is known. For
            // example, three ECUs gives "<title> · 3", and none gives the bare title.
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

        // ====== 2b: VIN Trace (на всю ширину) ======
        Row(Modifier.height(IntrinsicSize.Min), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // A single tile with weight(1f) takes the whole row width, unlike the paired rows.
            BigTile(
                Modifier.weight(1f), Icons.Rounded.ManageSearch, stringResource(R.string.vin_title),
                Color(0xFF2A5A6A), Color(0xFF16303A), Color(0xFF8FE3FF)
            ) { onOpen("vin") }
        }

        // ====== 3 ряд: I/M Readiness | O2 Sensors ======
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

        // ====== 3c ряд: Tests | Battery ======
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

        // ====== 3d ряд: Performance | Service Reset ======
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

        // ====== 3m ряд: Heads-Up Display (на всю ширину) ======
        Row(Modifier.height(IntrinsicSize.Min), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            BigTile(
                Modifier.weight(1f), Icons.Rounded.Flip, stringResource(R.string.hud_title),
                Color(0xFF1E2A5A), Color(0xFF101633), Color(0xFF9FB0FF)
            ) { onOpen("hud") }
        }

        // ====== 3b ряд: Reports | My Cars ======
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

        // ====== 4. Settings ======
        SectionLabel(stringResource(R.string.more_settings))
        // Passing the same colour twice gives a flat surface fill through the gradient parameter.
        DarkCard(Modifier.fillMaxWidth(), gradient = Brush.verticalGradient(listOf(Pal.surface, Pal.surface))) {
            // Keyed on evRange, this cross-fades the row on every toggle: fade-in 160 ms, fade-out
            // 120 ms.
            AnimatedContent(
                targetState = settings.evRange,
                transitionSpec = { fadeIn(tween(160)) togetherWith fadeOut(tween(120)) },
                label = "evRangeRow"
            ) { open -> Column { ToggleRow(stringResource(R.string.dash_evrange), open, { settings.evRange = it; AppGlass.recordTap(); vm.persist() }, divider = false) } }
            Hairline()
            ToggleRow(stringResource(R.string.dash_tire), settings.tirePressures, { settings.tirePressures = it; AppGlass.recordTap(); vm.persist() }, divider = false)
            Hairline()
            ToggleRow(stringResource(R.string.dash_smooth), settings.smoothDash, { settings.smoothDash = it; AppGlass.recordTap(); vm.persist() }, divider = false)
            Hairline()
            ToggleRow(stringResource(R.string.dash_cool), settings.showCooldown, { settings.showCooldown = it; AppGlass.recordTap(); vm.persist() }, divider = false)
            Hairline()
            ToggleRow(stringResource(R.string.dash_brake), settings.showBrakeMonitor, { settings.showBrakeMonitor = it; AppGlass.recordTap(); vm.persist() }, divider = false)
        }

        GroupBox {
            // === Vehicle Info link ===
            val vinText = vm.vin ?: androidx.compose.ui.res.stringResource(com.allelio.app.R.string.vin_unknown)
            ToggleRow(
                androidx.compose.ui.res.stringResource(com.allelio.app.R.string.rs_vin),
                vinText.take(17),
                {},
                asText = true
            ) {
                com.allelio.app.AppGlass.recordTap()
                // When connected, this tap only records the tap; it navigates only to explain that
                // there is no connection.
                if (vm.conn != ConnState.CONNECTED) onOpen("disconnected")
            }
            Hairline()
            ToggleRow(
                androidx.compose.ui.res.stringResource(com.allelio.app.R.string.ident_title),
                true,
                {},
                asText = true
            ) {
                com.allelio.app.AppGlass.recordTap()
                // Vehicle details need a live link, so a disconnected tap goes to the disconnected
                // screen instead.
                if (vm.conn != ConnState.CONNECTED) onOpen("disconnected") else onOpen("vehicle")
            }
            Hairline()

            // === Modules row ===
            val ecuValue = when {
                vm.conn != ConnState.CONNECTED -> androidx.compose.ui.res.stringResource(com.allelio.app.R.string.not_connected)
                vm.scanning_ecus                -> androidx.compose.ui.res.stringResource(com.allelio.app.R.string.stg_ecus)
                vm.ecus.isNotEmpty()            -> "${vm.ecus.size}"
                else                            -> androidx.compose.ui.res.stringResource(com.allelio.app.R.string.ecu_rescan)
            }
            ToggleRow(
                androidx.compose.ui.res.stringResource(com.allelio.app.R.string.ecu_title),
                ecuValue,
                {},
                asText = true,
                enabled = vm.conn == ConnState.CONNECTED
            ) {
                com.allelio.app.AppGlass.recordTap()
                // While a scan is running the tap is ignored, so a second scan screen cannot be
                // opened on top of the first.
                if (vm.conn != ConnState.CONNECTED) onOpen("disconnected")
                else if (vm.scanning_ecus) { /* prevent re-entry */ }
                else onOpen("ecus")
            }

            if (vm.ecus.isNotEmpty()) {
                // One separator follows the Modules row, and the i > 0 check adds another only
                // between ECU rows, so no row gets a doubled line.
                Hairline()
                vm.ecus.forEachIndexed { i, e ->
                    if (i > 0) Hairline()
                    ToggleRow(
                        "0x%02X · %s".format(e.header, e.name),
                        "\u2022 \u2022 \u2022 \u2022 \u2022",
                        {},
                        asText = true
                    ) {
                        com.allelio.app.AppGlass.recordTap()
                        // The route carries the header in decimal, not in the hex shown on the
                        // label. For example, header 0x0A opens "ecu/10".
                        onOpen("ecu/${e.header}")
                    }
                }
            }
            // This separator closes the ECU list, or the Modules row when the list is empty,
            // before the Country row.
            Hairline()

            // === Country ===
            val cur = Vin.REGIONS.firstOrNull { it.id == settings.region } ?: Vin.REGIONS[0]
            // The label is a fixed English string rather than a string resource, so it is not
            // translated with the rest of the screen.
            ToggleRow("Country", cur.name, {}, asText = true, arrow = false) {
                com.allelio.app.AppGlass.recordTap()
                settings.region = Vin.NHTSA; vm.persist()
            }
            Hairline()
            ToggleRow(androidx.compose.ui.res.stringResource(com.allelio.app.R.string.language), run {
                val loc = androidx.appcompat.app.AppCompatDelegate.getApplicationLocales()
                // An empty list means the app follows the system language. The first entry can
                // still be null, so both cases show "System".
                if (loc.isEmpty) "System" else (loc[0]?.displayLanguage ?: "System")
            }, {}, asText = true) { langDialog = true }
        }

        // The button switches with the connection state. Disconnecting is handled here, and
        // connecting is handed to the caller.
        if (vm.conn == ConnState.CONNECTED) {
            GlossButton(stringResource(R.string.disconnect), Modifier.fillMaxWidth(), Icons.Rounded.LinkOff, BtnStyle.Ghost, height = 50.dp) { vm.disconnect() }
        } else {
            GlossButton(stringResource(R.string.connect), Modifier.fillMaxWidth(), onClick = onConnect, height = 50.dp)
        }

        Text(stringResource(R.string.about_line, BuildInfo.version(ctx)), Modifier.fillMaxWidth().padding(top = 4.dp), color = Pal.dim, fontSize = 12.sp)
    }

    // The picker passes "system" to reset the language. An empty list clears any earlier override,
    // while other tags are parsed as BCP 47 language tags.
    if (langDialog) {
        LanguageDialog(
            onDismiss = { langDialog = false },
            onPick = { tag ->
                // Очищаємо раніше обрану мову (щоб 'system' справді скидався) і ставимо нову.
                val locales = if (tag == "system") LocaleListCompat.getEmptyLocaleList()
                              else LocaleListCompat.forLanguageTags(tag)
                AppCompatDelegate.setApplicationLocales(locales)
                langDialog = false
            }
        )
    }
}

/**
 * c1 and c2 form the diagonal background gradient, and c1 is also the neon accent. tint colours
 * the icon and arrow, and fills their badges at 12% and 18% alpha.
 */
@Composable
private fun BigTile(
    modifier: Modifier, icon: ImageVector, title: String, c1: Color, c2: Color, tint: Color, onClick: () -> Unit
) {
    DarkCard(modifier, gradient = Brush.linearGradient(listOf(c1, c2)), neon = c1, onClick = onClick) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Маленький квадрат неонової іконки
            Box(
                Modifier.size(34.dp).clip(RoundedCornerShape(9.dp))
                    .background(tint.copy(alpha = 0.12f)),
                contentAlignment = Alignment.Center
            ) { Icon(icon, null, tint = tint, modifier = Modifier.size(17.dp)) }
            Spacer(Modifier.width(8.dp))
            // weight(1f) gives the title all the width left after the icon and the arrow, so the
            // arrow stays at the end. Long titles wrap to two lines at most.
            Text(
                title, Modifier.weight(1f),
                color = Color.White, fontWeight = FontWeight.Bold, fontSize = 12.5.sp, maxLines = 2,
                lineHeight = 15.sp, textAlign = TextAlign.Start
            )
            Spacer(Modifier.width(5.dp))
            // Стрілочка у круглому неоновому бейджі
            Box(
                Modifier.size(18.dp).clip(CircleShape)
                    .background(tint.copy(alpha = 0.18f)),
                contentAlignment = Alignment.Center
            ) {
                // The auto-mirrored arrow points the other way in right-to-left locales.
                Icon(Icons.AutoMirrored.Rounded.ArrowForward, null, tint = tint,
                     modifier = Modifier.size(10.dp))
            }
        }
    }
}
