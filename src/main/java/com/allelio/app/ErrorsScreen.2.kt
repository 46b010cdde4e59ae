package com.allelio.app

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.allelio.app.obd.DtcInfo
import com.allelio.app.obd.OnlineDtc

/**
 * This only sets confirmClear back to false, which hides the confirmation; it performs no other
 * action.
 */
@Composable private fun ConfirmClearButton(confirmClear: MutableState<Boolean>) {
    TextButton(onClick = { confirmClear.value = false }) {
        Text(stringResource(R.string.cancel))
    }
}
/**
 * The scanned flag tells "scan found nothing" (ok tint, no-codes text) apart from "no scan yet"
 * (dim tint, scan-first prompt), so an empty list alone never reads as a clean result.
 */
@Composable private fun ColumnScope.EmptyCodesContent(scanned: Boolean) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Rounded.CheckCircle, null, Modifier.size(26.dp),
            tint = if (scanned) Pal.ok else Pal.dim); Spacer(Modifier.width(12.dp))
        Text(stringResource(if (scanned) R.string.no_codes else R.string.not_scanned), color = Pal.muted, fontSize = 14.sp)
    }
}
@Composable private fun AnimatedVisibilityScope.DtcCardContent(d: DtcInfo, o: OnlineDtc?, vm: ObdViewModel) { Column(Modifier.padding(top = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
    // An empty causes string adds no line here; the final check then decides between a loading
    // line and the no-description text.
    if (d.causes.isNotEmpty()) Text(d.causes, color = Pal.muted, fontSize = 13.sp)
    // наш (онлайн) опис — лише якщо він відрізняється від категорійного, щоб не дублювати рядок 1:1
    if (o != null) OnlineDetails(o, showDescr = d.causes.isEmpty() || o.descr != d.causes)
    else if (vm.onlineBusy) Text(stringResource(R.string.on_loading), color = Pal.faint, fontSize = 12.sp)
    // порожньо — лише коли грузитись уже не буде
    if (d.causes.isEmpty() && o == null && !vm.onlineBusy)
        Text(stringResource(R.string.no_causes), color = Pal.muted, fontSize = 13.sp)
}}
