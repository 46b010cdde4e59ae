package com.allelio.app

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.minDimension
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.unit.dp

private fun readPulse(pulse: State<Float>): Float = pulse.value

// tekstowe pole adresu IP
private fun readHost(host: MutableState<String>): String = host.value
private fun writeHost(host: MutableState<String>, value: String) { host.value = value }

private fun readPort(port: MutableState<String>): String = port.value
private fun writePort(port: MutableState<String>, value: String) { port.value = value }

// Tekst w okienku nadawania nazwy samochodowi
private fun readNameText(text: MutableState<String>): String = text.value
private fun writeNameText(text: MutableState<String>, value: String) { text.value = value }

private fun selectPortTab(vm: ObdViewModel, tab: MutableState<ConnTab>) {
    writeTab(tab, ConnTab.PORT)
    // Scanning only starts when it is not already running.
    if (!vm.scanning) vm.startScan()
}

private fun selectDevice(d: FoundDevice, selected: MutableState<String>) {
    writeSelected(selected, d.address)
}

private fun connectSelected(vm: ObdViewModel, tab: MutableState<ConnTab>, selected: MutableState<String>) {
    when (readTab(tab)) {
        // If the selected address is no longer in the device list, nothing connects.
        ConnTab.PORT -> vm.devices.firstOrNull { it.address == readSelected(selected) }?.let { vm.connect(it) }
        ConnTab.WIFI -> vm.connectWifi()
    }
}

@Composable
private fun HelpButton(showHelp: MutableState<Boolean>) {
    TextButton(onClick = { writeShowHelp(showHelp, false) }) {}
}

private fun applyRename(vm: ObdViewModel, car: Car, renameCar: MutableState<Boolean>, name: String) {
    vm.renameCar(car.id, name)
    writeRenameCar(renameCar, false)
}

// Pierścienie radaru, a gdy aktywny — obracająca się wiązka
private fun DrawScope.drawRadar(color: Color, active: Boolean, angle: State<Float>) {
    val radius = size.minDimension / 2f
    // Rings sit at 100%, 79% and 58% of half the shorter side. Inner rings are more opaque (alpha
    // 0.14, 0.22, 0.30).
    listOf(1f, 0.79f, 0.58f).forEachIndexed { index, factor ->
        drawCircle(color.copy(alpha = 0.14f + index * 0.08f), radius = radius * factor - 1f, style = Stroke(width = 1.dp.toPx()))
    }
    if (!active) return
    val a = readAngle(angle)
    // The beam is drawn along +x and rotated by the angle in degrees about the centre.
    withTransform({ rotate(a, center) }) {
        drawCircle(Brush.sweepGradient(listOf(Color.Transparent, Color.Transparent, color.copy(alpha = 0.32f)), center), radius)
        drawLine(color.copy(alpha = 0.7f), center, Offset(center.x + radius, center.y), 1.5.dp.toPx())
    }
}

private fun applyHost(vm: ObdViewModel, host: MutableState<String>, it: String) {
    writeHost(host, it)
    // The field keeps the text as typed, but settings store it trimmed.
    vm.updateSettings { s -> s.copy(wifiHost = it.trim()) }
}

private fun applyPort(vm: ObdViewModel, port: MutableState<String>, v: String) {
    // tylko cyfry, najwyżej 5 znaków
    val digits = v.filter { it.isDigit() }.take(5)
    writePort(port, digits)
    // At most five digits keeps the value at or below 99999, so parsing cannot overflow. An empty
    // field gives null and leaves the saved port unchanged, e.g. "80a81" becomes 8081.
    val p = readPort(port).toIntOrNull()
    if (p != null) vm.updateSettings { it.copy(wifiPort = p) }
}
