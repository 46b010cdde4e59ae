package com.allelio.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.allelio.app.obd.Kind

/**
 * Head-up display: the speed in large type on black, mirrored (when the setting is on) so it reads
 * right as a reflection in the windshield. Keeps the display awake while shown.
 */
@Composable
fun HudScreen(vm: ObdViewModel, onClose: () -> Unit) {
    val ctx = LocalContext.current
    val a = LocalAccent.current
    val s = vm.settings
    val view = LocalView.current
    DisposableEffect(Unit) {
        view.keepScreenOn = true
        HudScreenDisposable(view)
    }
    // Speed and rpm are always in the fast poll, so no screen PIDs are needed.
    val speed = vm.live[0x0D]?.value
    val rpm = vm.live[0x0C]?.value

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        Column(
            Modifier.align(Alignment.Center).graphicsLayer { scaleX = if (s.hudMirror) -1f else 1f },
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(speed?.let { num(convert(Kind.SPEED, it, s), 0) } ?: "—",
                color = a.tint, fontSize = 160.sp, fontWeight = FontWeight.ExtraBold)
            Text(unitOf(ctx, Kind.SPEED, s), color = a.soft, fontSize = 28.sp, fontWeight = FontWeight.Bold)
            if (rpm != null) Text("${num(rpm, 0)} ${stringResource(R.string.u_rpm)}", color = Pal.muted, fontSize = 24.sp,
                fontWeight = FontWeight.SemiBold)
        }

        // The controls are never mirrored.
        Row(
            Modifier.fillMaxWidth().statusBarsPadding().padding(start = 8.dp, top = 8.dp, end = 20.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.Rounded.Close, stringResource(R.string.back),
                Modifier.size(48.dp).clip(CircleShape).bouncy(onClick = onClose).padding(12.dp),
                tint = Pal.text,
            )
            Text(stringResource(R.string.hud_title), Modifier.weight(1f), color = Pal.text, fontSize = 20.sp,
                fontWeight = FontWeight.ExtraBold)
            Spacer(Modifier.width(8.dp))
            Chip(stringResource(R.string.hud_mirror), s.hudMirror) {
                vm.updateSettings { it.copy(hudMirror = !it.hudMirror) }
            }
        }
        Text(
            stringResource(R.string.hud_hint),
            Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(20.dp),
            color = Pal.faint, fontSize = 13.sp, textAlign = TextAlign.Center,
        )
    }
}
