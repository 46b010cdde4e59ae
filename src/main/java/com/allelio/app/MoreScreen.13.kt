package com.allelio.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Straighten
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.DesktopStringResources
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ---------- car sub-views ----------
@Composable private fun ColumnScope.CarsPage(vm: ObdViewModel) {
    // Each of these holds which dialog is open. renaming and deleting keep the car the dialog acts
    // on, and null means that dialog is closed.
    var adding by remember { mutableStateOf(false) }; var renaming by remember { mutableStateOf<Car?>(null) }; var deleting by remember { mutableStateOf<Car?>(null) }
    // The check mark comes from the list position, but tapping activates by car id.
    vm.cars.forEachIndexed { i, car ->
        ListRow(Ico.Car, if (i == vm.activeCarIndex) "${car.name}  ✓" else car.name, onClick = { vm.activateCar(car.id) }) {
            IconBtn(Ico.Edit, click = { renaming = car }); Spacer(Modifier.width(2.dp)); IconBtn(Ico.Delete, size = 18.dp, click = { deleting = car })
        }; RowDivider()
    }
    ListRow(Ico.Add, Str.add_vehicle, accent = true, onClick = { adding = true }) { Ico.Forward() }
    if (adding) NameDialog(Str.new_car, "", { adding = false }) { vm.addCar(it); adding = false }
    // The dialog starts with the current name filled in, and the rename goes to the captured car's
    // id.
    renaming?.let { c -> NameDialog(Str.rename_car, c.name, { renaming = null }) { vm.renameCar(c.id, it); renaming = null } }
    // The car stays until the confirm button is pressed; dismissing or cancelling only closes the
    // dialog.
    deleting?.let { c -> AlertDialog(onDismissRequest = { deleting = null }, title = { Text(Str.delete_car) }, text = { Text(DesktopStringResources.stringResource(234, c.name)) },
        confirmButton = { TextButton({ vm.deleteCar(c.id); deleting = null }) { Text(Str.delete_confirm) } },
        dismissButton = { TextButton({ deleting = null }) { Text(Str.cancel) } }, containerColor = Pal.bg2) }
}

@Composable private fun ColumnScope.UnitsPage(vm: ObdViewModel) {
    val s = vm.settings
    GroupBox {
        // Each switch replaces the settings with a copy that changes only its own field.
        ListRow(Icons.Rounded.Straighten, DesktopStringResources.stringResource(236)) { AccentSwitch(s.miles) { v -> vm.updateSettings { it.copy(miles = v) } } }; RowDivider()
        ListRow(Icons.Rounded.Straighten, DesktopStringResources.stringResource(237)) { AccentSwitch(s.fahrenheit) { v -> vm.updateSettings { it.copy(fahrenheit = v) } } }; RowDivider()
        ListRow(Icons.Rounded.Straighten, DesktopStringResources.stringResource(238)) { AccentSwitch(s.kmPerL) { v -> vm.updateSettings { it.copy(kmPerL = v) } } }
    }
}

// ---------- adapter ----------
@Composable private fun ColumnScope.AdapterPage(vm: ObdViewModel) {
    DarkCard {
        Text(vm.connDevice?.name ?: "", color = Pal.text, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        // Adapter firmware and protocol, skipping whichever is still unknown
        val line = listOf(vm.elmVersion, vm.protocolName).filter { it.isNotEmpty() }.joinToString(" · ")
        // When both values are still empty, this shows an empty line.
        Text(line, color = Pal.muted, fontSize = 13.sp)
        // The VIN row appears only once a VIN has been read.
        if (vm.vin.isNotEmpty()) Text("VIN ${vm.vin}", color = Pal.muted, fontSize = 13.sp)
    }
}
