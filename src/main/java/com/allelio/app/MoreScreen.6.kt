package com.allelio.app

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
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.SettingsBluetooth
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Adapter section: the connected or last used adapter, the connection log and the known adapters.
@Composable
private fun ColumnScope.AdapterPage(vm: ObdViewModel) {
    val s = vm.settings
    // Three outcomes: connected shows the live adapter, a non-empty lastAddress shows the last
    // used one with a change button, and otherwise no adapter card appears.
    if (vm.conn == ConnState.CONNECTED) {
        DarkCard(Modifier.fillMaxWidth()) {
            Eyebrow(stringResource(R.string.last_adapter))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Rounded.CheckCircle, null, tint = Pal.green, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
                Column {
                    Text(vm.connLabel(), color = Pal.text, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                    // The version line appears only once adapterVer is non-null.
                    vm.adapterVer?.let { Text(it, color = Pal.muted, fontSize = 11.5.sp, fontFamily = JB) }
                }
            }
        }
    } else if (s.lastAddress.isNotEmpty()) {
        // “Ostatnia użyta” z nadpisaniem
        DarkCard(Modifier.fillMaxWidth()) {
            Eyebrow(stringResource(R.string.last_adapter))
            // lastAddress may not match any saved device; then the raw address is shown alone
            // instead of a name.
            val dev = s.devices.firstOrNull { it.address == s.lastAddress }
            // A named device shows the name and the address on two lines.
            Text(dev?.let { if (it.name.isNotEmpty()) "${it.name}\n${it.address}" else it.address }
                ?: s.lastAddress, color = Pal.text, fontSize = 12.5.sp, lineHeight = 18.sp, fontFamily = JB)
            Spacer(Modifier.height(8.dp))
            GlossButton(
                stringResource(R.string.change),
                Modifier.fillMaxWidth(),
                Icons.Rounded.SettingsBluetooth,
                BtnStyle.Ghost, onClick = { vm.overrideAdapter() },
            )
        }
    }

    // Log w każdym przypadku
    var showLog by remember { mutableStateOf(false) }
    // The log button depends only on hasLog, not on the connection state.
    vm.hasLog.let {
        if (it) {
            GlossButton(
                stringResource(R.string.conn_log), Modifier.fillMaxWidth(),
                Icons.Rounded.Description, BtnStyle.Ghost, height = 48.dp, onClick = { showLog = true },
            )
        }
    }
    // The dialog sits outside the hasLog check, so once opened it stays until dismissed even if
    // hasLog turns false.
    if (showLog) LogDialog(vm) { showLog = false }

    SectionLabel(stringResource(R.string.adapter_known))
    Text(stringResource(R.string.adapter_known_info), color = Pal.muted, fontSize = 13.sp)

    GroupBox {
        // A device with an empty name uses its address as title, drops the subtitle, and passes
        // the address as the label to connectTo.
        s.devices.forEach { d ->
            GroupRow(
                title = if (d.name.isNotEmpty()) d.name else d.address,
                subtitle = if (d.name.isNotEmpty()) d.address else null,
                trailing = {
                    Icon(
                        Icons.Rounded.ChevronRight, null, tint = Pal.dim,
                        modifier = Modifier.size(16.dp),
                    )
                },
                onClick = {
                    vm.connectTo(d.address, if (d.name.isNotEmpty()) d.name else d.address)
                },
            )
        }
        // The placeholder stays inside the group box so the section keeps its shape when no
        // devices are saved.
        if (s.devices.isEmpty()) {
            Box(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp)) {
                Text(stringResource(R.string.adapter_none_known), color = Pal.dim, fontSize = 13.sp)
            }
        }
    }
}
