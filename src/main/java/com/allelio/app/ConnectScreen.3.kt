package com.allelio.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Bluetooth
import androidx.compose.material.icons.rounded.Usb
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Draws one device as a radio-style choice. The caller owns the selection state and updates it
 * through onClick.
 */
@Composable
private fun DeviceRow(d: FoundDevice, selected: Boolean, onClick: () -> Unit) {
    val a = LocalAccent.current
    // The icon depends only on the name prefix. A name that starts with "Bluetooth" shows the
    // Bluetooth icon, and every other name, including an empty one, shows the USB icon.
    val bt = d.name.startsWith("Bluetooth")
    val shape = RoundedCornerShape(16.dp)
    // Both background branches are Brushes. The unselected branch is a gradient from one color to
    // the same color, so it draws flat. The selected branch fades the accent tint from 13% alpha
    // at the top to 4% at the bottom.
    Row(
        Modifier.fillMaxWidth().clip(shape)
            .background(
                if (selected) Brush.verticalGradient(listOf(a.tint.copy(alpha = 0.13f), a.tint.copy(alpha = 0.04f)))
                else Brush.verticalGradient(listOf(Color(0xFF111A2C), Color(0xFF111A2C))),
            )
            .border(1.dp, if (selected) a.tint.copy(alpha = 0.6f) else Pal.line, shape)
            .bouncy(role = Role.RadioButton, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(40.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(Color(0xFF13213A)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                if (bt) Icons.Rounded.Bluetooth else Icons.Rounded.Usb,
                null,
                Modifier.size(20.dp),
                tint = if (selected) a.tint else Pal.muted,
            )
        }
        Spacer(Modifier.width(12.dp))
        // Weight 1 gives the text the remaining width, so a long name ends with an ellipsis. The
        // address is cut to one line without an ellipsis.
        Column(Modifier.weight(1f)) {
            Text(d.name, color = Pal.text, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(d.address, color = Pal.muted, fontSize = 12.sp, maxLines = 1)
        }
    }
}
