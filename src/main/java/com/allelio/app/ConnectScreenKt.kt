package com.allelio.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// The TransportTab composable draws one selectable tab with an icon and a label.
@Composable
private fun TransportTab(icon: ImageVector, label: String, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    val accent = LocalAccent.current
    val shp = RoundedCornerShape(12.dp)
    // The unselected branch is a transparent gradient rather than no background, so bg is always a
    // Brush and one background call serves both states.
    val bg = if (selected) Brush.verticalGradient(listOf(Color(0xFF213456), Color(0xFF18273F)))
    else Brush.verticalGradient(listOf(Color.Transparent, Color.Transparent))
    // The clip comes before the background so the gradient stays inside the 12 dp rounded corners.
    Row(
        modifier.height(44.dp).clip(shp).background(bg)
            .bouncy(role = Role.Tab, onClick = onClick),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description because the label text beside it already names the
        // tab.
        Icon(icon, null, Modifier.size(17.dp), tint = if (selected) accent.tint else Pal.muted)
        Spacer(Modifier.width(6.dp))
        Text(label, color = if (selected) Pal.text else Pal.muted, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}
