package com.allelio.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The Adapter page: the remembered adapter (name, or its address when the name is empty)
 * with a button to forget it, and the protocol picker.
 */
@Composable
private fun ColumnScope.AdapterPage(vm: ObdViewModel) {
    // Collected as state so this page redraws when updateSettings changes the settings.
    val s = vm.settings.collectAsState().value
    DarkCard {
        Text(stringResource(239), color = Pal.muted, fontSize = 12.sp)
        Text(
            s.lastName.ifEmpty { s.lastAddress },
            color = Pal.text,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(8.dp))
        // Clears both name and address, so the title above falls back to an empty address and
        // shows blank text.
        GlossButton(
            stringResource(240),
            Modifier.fillMaxWidth(),
            style = BtnStyle.Danger,
            height = 44.dp,
            onClick = { vm.updateSettings { it.copy(lastName = "", lastAddress = "") } },
        )
    }
    GroupBox {
        // The divider goes only between rows, never above the first.
        protocols.forEachIndexed { i, (code, name) ->
            if (i > 0) RowDivider()
            // The whole row and the radio button write the same code, so a tap anywhere on the row
            // selects it.
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable { vm.updateSettings { it.copy(protocol = code) } }
                    .padding(horizontal = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Selected only when the stored protocol equals this code exactly; a stored value
                // matching no entry leaves every button unselected.
                RadioButton(
                    selected = s.protocol == code,
                    onClick = { vm.updateSettings { it.copy(protocol = code) } },
                )
                // Code "0" is shown with its own label instead of "code · name".
                Text(
                    if (code == "0") stringResource(182) else "$code \u00b7 $name",
                    color = Pal.text,
                    fontSize = 14.sp,
                )
            }
        }
    }
}
