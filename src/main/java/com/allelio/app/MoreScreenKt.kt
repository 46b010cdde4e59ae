package com.allelio.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Builds the "distance · temperature · consumption" units line from the current settings. */
@Composable
private fun unitsSummary(vm: ObdViewModel): String {
    val s = vm.settings
    val dist = stringResource(if (s.miles) R.string.u_mi else R.string.u_km)
    val temp = stringResource(if (s.fahrenheit) R.string.u_f else R.string.u_c)
    val cons = stringResource(if (s.kmPerL) R.string.u_kmpl else R.string.u_l100)
    // Joined in fixed order distance · temperature · consumption; the consumption unit follows
    // kmPerL on its own, so km with mpg is a possible combination.
    return listOf(dist, temp, cons).joinToString(" · ")
}

/* ===================== components ===================== */

@Composable
fun AccentSwitch(checked: Boolean, onChange: (Boolean) -> Unit) {
    // Only the checked state uses the accent; unchecked colours stay fixed regardless of accent.
    val a = LocalAccent.current
    Switch(
        checked = checked,
        onCheckedChange = onChange,
        colors = SwitchDefaults.colors(
            checkedThumbColor = Color.White,
            checkedTrackColor = a.mid,
            checkedBorderColor = a.mid,
            uncheckedThumbColor = Pal.faint,
            uncheckedTrackColor = Color(0xFF1B2740),
            uncheckedBorderColor = Pal.lineStrong,
        ),
    )
}

/** Large tappable tile with a gradient background, an icon and a title. */
@Composable
private fun BigTile(
    modifier: Modifier,
    icon: ImageVector,
    title: String,
    c1: Color,
    c2: Color,
    tint: Color,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(18.dp)
    // Modifier order matters: shadow before clip so the shadow is not cut off, clip before
    // background and border so both follow the rounded corners, and bouncy before padding so the
    // padded area is tappable too.
    Column(
        modifier
            .fillMaxHeight()
            .heightIn(min = 96.dp)
            .shadow(10.dp, shape, ambientColor = Color.Black, spotColor = Color.Black)
            .clip(shape)
            .background(Brush.linearGradient(listOf(c1, c2)))
            .border(
                1.dp,
                Brush.verticalGradient(listOf(Color.White.copy(alpha = 0.22f), Color.Transparent)),
                shape,
            )
            .bouncy(onClick = onClick)
            .padding(14.dp),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.Start,
    ) {
        // No content description; the title text below carries the tile's meaning.
        Icon(icon, null, Modifier.size(26.dp), tint = tint)
        Spacer(Modifier.height(10.dp))
        Text(title, color = Pal.text, fontSize = 14.sp, fontWeight = FontWeight.Bold, lineHeight = 18.sp)
    }
}

@Composable
private fun LanguageDialog(onDismiss: () -> Unit, onPick: (String) -> Unit) {
    val ctx = LocalContext.current
    val cur = AppLocale.current(ctx)
    // Picking a row only calls onPick; the dialog stays open until onDismiss, including from the
    // Done button.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.ok)) } },
        title = { Text(stringResource(R.string.language), color = Pal.text, fontWeight = FontWeight.Bold) },
        text = {
            val langs = listOf(
                Option(AppLocale.SYSTEM, stringResource(R.string.as_phone)),
                Option("ka", stringResource(R.string.lang_ka)),
                Option("en", stringResource(R.string.lang_en)),
                Option("ru", stringResource(R.string.lang_ru)),
            )
            Column {
                langs.forEach { opt ->
                    val tag = opt.value
                    // A row is marked when its tag equals the locale tag read once above, so the
                    // mark moves only after recomposition reads a new current value.
                    val on = cur == (tag ?: AppLocale.SYSTEM)
                    // The click sits before padding, so the vertical padding is part of each row's
                    // tap target.
                    Row(
                        Modifier.fillMaxWidth().clickableNoRipple { onPick(tag) }.padding(vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Radio indicator: filled and outlined in the accent colour when selected,
                        // hollow with the neutral line colour otherwise.
                        Box(
                            Modifier.size(20.dp).clip(CircleShape)
                                .background(if (on) LocalAccent.current.mid else Color.Transparent)
                                .border(1.dp, if (on) LocalAccent.current.mid else Pal.lineStrong, CircleShape),
                        )
                        Spacer(Modifier.width(12.dp))
                        Text(opt.label, color = Pal.text, fontSize = 14.sp)
                    }
                }
            }
        },
    )
}
