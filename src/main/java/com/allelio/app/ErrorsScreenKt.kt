package com.allelio.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.DesktopStringResources
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.allelio.app.obd.OnlineDtc

// Online diagnostic details block: description, causes, symptoms,
// limp-mode note, cost range and source lines for one online DTC.
@Composable
private fun OnlineDetails(o: OnlineDtc, showDescr: Boolean) {
    // Callers pass showDescr false to leave out the description.
    if (showDescr && o.descr.isNotEmpty()) Text(o.descr, color = Pal.muted, fontSize = 13.sp)
    if (o.causes.isNotEmpty()) {
        Text(DesktopStringResources.stringResource(359), color = Pal.text, fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 4.dp))
        o.causes.forEach { (t, p) ->
            Row(verticalAlignment = Alignment.Top) {
                // Any priority other than "high" or "medium", including an unknown value, gets the
                // fixed blue dot. The Row aligns to the top, so the dot stays by the first line of
                // a wrapped cause, and the 6dp padding moves it down toward that line.
                Box(Modifier.padding(top = 6.dp)) { Dot(if (p == "high") Pal.danger else if (p == "medium") Pal.warn else Color(0xFF7FA8D8)) }
                Spacer(Modifier.width(8.dp))
                Text(t, color = Pal.muted, fontSize = 13.sp)
            }
        }
    }
    if (o.symptoms.isNotEmpty()) {
        Text(DesktopStringResources.stringResource(360), color = Pal.text, fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 4.dp))
        Text(o.symptoms.joinToString("\n") { "· $it" }, color = Pal.muted, fontSize = 13.sp)
    }
    if (o.limp) Text(DesktopStringResources.stringResource(361), color = Pal.warnText, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    // The cost range appears only when costMax is above zero, so costMax 0 hides it whatever
    // costMin is.
    if (o.costMax > 0) Text(DesktopStringResources.stringResource(362, o.costMin, o.costMax), color = Pal.muted, fontSize = 13.sp)
    // An empty source leaves out its part. When there is no source and auto is false, the source
    // line is left out.
    val src = listOfNotNull(if (o.source.isNotEmpty()) DesktopStringResources.stringResource(363, o.source) else null, if (o.auto) DesktopStringResources.stringResource(364) else null)
    if (src.isNotEmpty()) Text(src.joinToString(" · "), color = Pal.faint, fontSize = 11.sp)
}
