package com.allelio.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Lists every car as a card. The radio button marks the car whose id equals activeCarId.
 */
@Composable
private fun CarsPage(vm: ObdViewModel) {
    // Bilen som vises i gi-nytt-navn- og slett-dialogen.
    var rename by remember { mutableStateOf<Car?>(null) }
    var delete by remember { mutableStateOf<Car?>(null) }

    vm.data.cars.forEach { car ->
        val active = car.id == vm.data.activeCarId
        DarkCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Selecting goes through the view model, and active is read again from
                // data.activeCarId, so no local state keeps the choice.
                RadioButton(selected = active, onClick = { vm.selectCar(car.id) })
                Column(Modifier.weight(1f)) {
                    Text(car.name, color = Pal.text, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    Text(
                        if (car.vin.isEmpty()) stringResource(R.string.vin_unknown) else "VIN ${car.vin}",
                        color = Pal.muted, fontSize = 12.sp
                    )
                    // Samlet registrert distanse for bilen. Vises kun når den er over null.
                    val trippene = vm.data.trips.filter { it.carId == car.id }
                    // Sums the distance of every trip with this car's id. A car with no trips sums
                    // to 0 and the total line is skipped. For example, trips of 12 and 8 give 20.
                    val km = trippene.sumOf { it.km }
                    if (km > 0) {
                        // Formats the km value using the user's settings and returns a number and
                        // a unit, which are joined with a space.
                        val (tall, enhet) = distance(LocalContext.current, km, vm.settings)
                        Text(stringResource(R.string.total_value, "$tall $enhet"), color = Pal.faint, fontSize = 12.sp)
                    }
                }
                // The 44dp size is set before the tap handler and the 11dp padding after it, so
                // the whole 44dp circle takes taps while the icon draws at 22dp.
                Icon(
                    Icons.Rounded.Edit, stringResource(R.string.change),
                    modifier = Modifier.size(44.dp).clip(CircleShape).bouncy { rename = car }.padding(11.dp),
                    tint = Pal.muted
                )
                Icon(
                    Icons.Rounded.DeleteOutline, stringResource(R.string.delete),
                    modifier = Modifier.size(44.dp).clip(CircleShape).bouncy { delete = car }.padding(11.dp),
                    tint = Pal.dangerText
                )
            }
        }
    }
}
