package com.allelio.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ═══════════════════════════════════════════════════════════════════════════
//  EKRAN WIĘCEJ
// ═══════════════════════════════════════════════════════════════════════════

enum class MorePage { Hub, Units, Shortcuts, Language, Firmware, Cars, Charts }

/**
 * Each entry is page, title string and subtitle string, and the list order is the display order.
 * Charts is reached through the reports strings, and Hub has no entry of its own.
 */
private fun moreItems(): List<Triple<MorePage, Int, Int>> = listOf(
    Triple(MorePage.Units,     R.string.units,     R.string.more_units_sub),
    Triple(MorePage.Language,  R.string.language,  R.string.more_language_sub),
    Triple(MorePage.Firmware,  R.string.more_firmware,  R.string.more_firmware_sub),
    Triple(MorePage.Cars,      R.string.my_cars,      R.string.more_cars_sub),
    Triple(MorePage.Charts,    R.string.reports,   R.string.more_reports_sub),
    Triple(MorePage.Shortcuts, R.string.more_shortcuts, R.string.more_shortcuts_sub)
)

// ── Podstrony launchera ───────────────────────────────────────────────────

/** Zarządzanie garażem pojazdów (lista, wybór aktywnego, dodaj / zmień nazwę / usuń). */
@Composable
private fun ColumnScope.CarsPage(vm: ObdViewModel) {
    // A non-null car keeps its dialog open. The car is captured at click time, so the dialog acts
    // on that id even if the list changes meanwhile.
    var rename by remember { mutableStateOf<Car?>(null) }
    var delete by remember { mutableStateOf<Car?>(null) }
    var add    by remember { mutableStateOf(false) }
    val cars = vm.data.cars

    // The add button below still shows when the garage is empty.
    if (cars.isEmpty()) InfoCard(stringResource(R.string.cars_empty))

    cars.forEach { c ->
        val active = c.id == vm.settings.activeCarId
        val a = LocalAccent.current
        DarkCard(modifier = Modifier.fillMaxWidth(),
            highlight = if (active) a.tint.copy(alpha = .55f) else Pal.line,
            onClick = { vm.selectCar(c.id) }) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(c.name, color = Pal.text, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    if (c.vin.isNotBlank())
                        Text(c.vin, color = Pal.faint, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
                }
                GlossIconButton(Icons.Rounded.Edit, onClick = { rename = c })
                Spacer(Modifier.width(6.dp))
                GlossIconButton(Icons.Rounded.Delete, onClick = { delete = c }, tintRed = true)
                if (active) {
                    Spacer(Modifier.width(6.dp))
                    // The tick only marks the active car. Selecting is done by tapping the card.
                    GlossIconButton(Icons.Rounded.CheckCircle, onClick = {}, active = true)
                }
            }
        }
    }

    GlossButton(stringResource(R.string.add_car), Modifier.fillMaxWidth(),
        icon = Icons.Rounded.Add, style = BtnStyle.Outline, height = 50.dp) { add = true }

    Text(stringResource(R.string.cars_note), color = Pal.faint, fontSize = 13.sp)

    // okno zmiany nazwy
    rename?.let { c ->
        NameDialog(title = stringResource(R.string.car_name),
            initial = c.name, onDismiss = { rename = null },
            onConfirm = { vm.renameCar(c.id, it); rename = null })
    }
    // okno dodawania pojazdu
    if (add) {
        // A new car always starts from an empty name.
        NameDialog(title = stringResource(R.string.add_car),
            initial = "", onDismiss = { add = false },
            onConfirm = { vm.addCar(it); add = false })
    }
    // potwierdzenie usunięcia
    delete?.let { c ->
        AlertDialog(onDismissRequest = { delete = null },
            confirmButton = { TextButton(onClick = { vm.deleteCar(c.id); delete = null }) { Text(stringResource(R.string.delete)) } },
            dismissButton = { TextButton(onClick = { delete = null }) { Text(stringResource(R.string.cancel)) } },
            title = { Text(c.name, fontWeight = FontWeight.Bold) },
            text  = { Text(stringResource(R.string.delete_car_text)) })
    }
}

/** Wybór jednostek wyświetlania. */
@Composable
private fun ColumnScope.UnitsPage(vm: ObdViewModel) {
    // The settings are read once per composition, and each selector gets the current value from
    // this snapshot.
    val s = vm.settings
    GroupBox(null) {
        Text(stringResource(R.string.units), color = Pal.Accent.glow,
            fontWeight = FontWeight.ExtraBold)
        Text(stringResource(R.string.units_hint), color = Pal.faint, fontSize = 13.sp)
        HorizontalDivider(Modifier.padding(vertical = 4.dp), color = Pal.line)
        // The left-hand codes go with the stored setting, while the right-hand labels are only
        // shown. Translating or renaming a code would change what is stored.
        SettingEnum(stringResource(R.string.pref_unit_temp),
            listOf("C" to stringResource(R.string.u_c),
                   "F" to stringResource(R.string.u_f)),
            s.unitTemp, vm::setUnitTemp)
        SettingEnum(stringResource(R.string.pid_speed),
            listOf("KMH" to stringResource(R.string.u_kmh),
                   "MPH" to stringResource(R.string.u_mph)),
            s.unitSpeed, vm::setUnitSpeed)
        SettingEnum(stringResource(R.string.pref_unit_pres),
            listOf("KPA" to "kPa",     // nie tłumaczone — symbol jednostki
                   "PSI" to "psi"),
            s.unitPressure, vm::setUnitPressure)
        SettingEnum(stringResource(R.string.consumption),
            listOf("L100" to stringResource(R.string.u_l100),
                   // skróty jednostek paliwa nie tłumaczone
                   "MPG" to "miles/US gal",
                   "KPL" to "km/l"),
            s.unitConsumption, vm::setUnitConsumption)
    }
}
