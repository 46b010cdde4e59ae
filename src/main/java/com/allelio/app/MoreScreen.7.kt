package com.allelio.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Row of accent swatches; the selected one is outlined and shows a check mark.
@Composable
private fun ColumnScope.AccentPicker(settings: Settings, vm: ObdViewModel) {
    Text(stringResource(171), color = Pal.text, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(12.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        for (i in accents.indices) {
            val a = accents[i]
            // settings.accent is an index into accents; a value outside that range leaves no
            // swatch marked as selected.
            val sel = i == settings.accent
            val shape = RoundedCornerShape(12.dp)
            // Keyed on vm and i so each swatch keeps one lambda across recompositions and writes
            // its own index, not the last loop value.
            val onClick = remember(vm, i) { { vm.updateSettings { it.copy(accent = i) } } }
            // Equal weights split the row width evenly among all swatches.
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
                // Only the selected swatch has the icon, so its accent name is the only content
                // description read out.
                if (sel) Icon(Icons.Rounded.Check, stringResource(a.name), Modifier.size(20.dp), tint = Pal.onAccent)
            }
        }
    }
}

@Composable
private fun RowScope.AutoConnectRow(settings: Settings, vm: ObdViewModel) {
    // Keyed only on vm because the new value arrives as the argument, so nothing else is captured.
    val onChange = remember(vm) { { v: Boolean -> vm.updateSettings { it.copy(autoConnect = v) } } }
    AccentSwitch(checked = settings.autoConnect, onChange = onChange)
}
