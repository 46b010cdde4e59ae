package com.allelio.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.DesktopStringResources
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.allelio.desktop.Desk

// Wi-Fi adapter settings: host and port fields plus a shortcut to the system Wi-Fi settings.
@Composable
private fun WifiPanel(vm: ObdViewModel) {
    // Seeded from the settings only on first composition; later changes to vm.settings elsewhere
    // don't reach these fields.
    var host by remember { mutableStateOf(vm.settings.wifiHost) }
    var port by remember { mutableStateOf(vm.settings.wifiPort.toString()) }

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(
            DesktopStringResources.stringResource(27),
            color = Pal.muted,
            fontSize = 14.sp,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Every keystroke is written straight to the settings, unvalidated.
            OutlinedTextField(
                value = host,
                onValueChange = {
                    host = it
                    vm.settings.wifiHost = it
                },
                modifier = Modifier.weight(2f),
                label = { Text("Host") },
                singleLine = true,
            )
            // The port text is kept apart from the settings so empty or partial input stays
            // editable. The setting changes only when the text parses as an Int, so "" or "80a"
            // keeps the last valid port.
            OutlinedTextField(
                value = port,
                onValueChange = { v ->
                    port = v
                    v.toIntOrNull()?.let { vm.settings.wifiPort = it }
                },
                modifier = Modifier.weight(1f),
                label = { Text("Port") },
                singleLine = true,
            )
        }
        // Opens the Windows Wi-Fi settings page.
        TextButton(onClick = { Desk.start("ms-settings:network-wifi") }) {
            Text("Wi-Fi settings")
        }
    }
}
