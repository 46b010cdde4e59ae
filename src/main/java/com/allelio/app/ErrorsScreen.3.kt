package com.allelio.app

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.DesktopStringResources.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.allelio.app.obd.DtcInfo
import com.allelio.app.obd.OnlineDtc

// Card body for one DTC: code pill, severity, title, brand, expandable
// details and the details / freeze buttons.
@Composable
private fun ColumnScope.dtcCard(
    vm: ObdViewModel,
    d: DtcInfo,
    brand: String,
    c: Color,
    open: MutableState<Boolean>,
    o: OnlineDtc?,
    canFreeze: Boolean,
    onFreeze: () -> Unit,
) {
    // Header: code chip + dot + severity label
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Code pill on a severity-tinted background
        Text(
            d.code,
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .background(c.copy(alpha = 0.14f))
                .padding(horizontal = 10.dp, vertical = 4.dp),
            color = sevText(d.severity),
            fontFamily = FontFamily.Monospace,
            fontWeight = FontWeight.ExtraBold,
            fontSize = 15.sp,
        )
        // The weighted spacer takes all free width, so the dot and severity label sit at the right
        // edge while the code pill stays on the left.
        Spacer(Modifier.weight(1f))
        Dot(c)
        Spacer(Modifier.width(6.dp))
        Text(
            stringResource(
                when (d.severity) {
                    // Only 3 and 2 get their own labels; any other severity value, including 0,
                    // negatives or anything above 3, shows as info.
                    3 -> R.string.sev_critical
                    2 -> R.string.sev_warning
                    else -> R.string.sev_info
                }
            ),
            color = sevText(d.severity),
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
    }

    Spacer(Modifier.height(10.dp))
    Text(
        vm.titleFor(d),
        color = Pal.text,
        fontWeight = FontWeight.Bold,
        fontSize = 15.sp,
    )
    if (brand.isNotEmpty()) {
        Text(
            brand,
            color = Pal.faint,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(top = 2.dp),
        )
    }

    // The open state belongs to the caller, so it survives recomposition of this card; the details
    // button below is the only thing here that flips it.
    AnimatedVisibility(open.value) {
        Column {
            // The root cause text comes from the offline pack, but this block still shows only
            // when an online entry exists; with no online entry the expanded area is empty.
            if (o != null) {
                // Root cause in plain language: the offline pack note if
                // present, otherwise the placeholder.
                Spacer(Modifier.height(10.dp))
                Text(
                    stringResource(R.string.root_cause_label),
                    color = Pal.accent,
                    fontWeight = FontWeight.ExtraBold,
                    fontSize = 12.sp,
                    letterSpacing = 0.8.sp,
                )
                Text(
                    loc(d.code)?.note ?: stringResource(R.string.root_cause_body),
                    color = Pal.dim,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 19.sp,
                )
            }
            if (o != null) {
                Spacer(Modifier.height(10.dp))
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Text(
                        stringResource(R.string.dtc_online_details),
                        color = Pal.accent,
                        fontWeight = FontWeight.ExtraBold,
                        fontSize = 12.sp,
                        letterSpacing = 0.8.sp,
                    )
                    Text(
                        stringResource(R.string.dtc_fix_disclaimer),
                        color = Pal.warn,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .background(Pal.warn.copy(alpha = 0.12f))
                            .padding(horizontal = 6.dp, vertical = 2.dp),
                    )
                }
                Spacer(Modifier.height(6.dp))
                // Each line is skipped when its field is blank, whitespace included; if all three
                // are blank, only the header and disclaimer remain.
                if (o.fix.isNotBlank()) DetailLine("✅", stringResource(R.string.dtc_fix), o.fix, Pal.success)
                if (o.cost.isNotBlank()) DetailLine("💰", stringResource(R.string.dtc_cost), o.cost, Pal.accent)
                if (o.diff.isNotBlank()) DetailLine("🔧", stringResource(R.string.dtc_diff), o.diff, Pal.warn)
            }
        }
    }

    Spacer(Modifier.height(10.dp))
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Both the label and the expanded state follow open.value, so the button always names the
        // action a tap will take.
        GlossButton(
            stringResource(if (open.value) R.string.lbl_hide else R.string.lbl_details),
            Modifier.weight(1f), style = BtnStyle.Ghost, height = 44.dp,
        ) { open.value = !open.value }
        // Without the freeze button, the details button is the only weighted child and spans the
        // full row.
        if (canFreeze) {
            GlossButton(
                stringResource(R.string.btn_freeze),
                Modifier.weight(1f), style = BtnStyle.Ghost, height = 44.dp,
                onClick = onFreeze,
            )
        }
    }
}
