package com.allelio.app

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.allelio.app.obd.Pid

// Body of the freeze-frame dialog: a spinner while the rows load, a notice when
// there are none, otherwise one line per frozen parameter value.
@Composable
private fun freezeDialogContent(
    rowsState: MutableState<List<Pair<Pid, Double>>?>,
    ctx: Context,
    vm: ObdViewModel,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(stringResource(R.string.freeze_explain), color = Pal.muted, fontSize = 13.sp)
        val rows = rowsState.value
        // Null means the rows are still loading, while an empty list means loading finished with
        // no rows, so these two states must stay distinct.
        if (rows == null) {
            CircularProgressIndicator(color = LocalAccent.current.tint)
        } else if (rows.isEmpty()) {
            Text(stringResource(R.string.freeze_none))
        } else {
            // Each raw value is formatted with vm.settings, which supplies the displayed value and
            // its unit.
            rows.forEach { (pid, raw) ->
                val (value, unit) = formatValue(ctx, pid, raw, vm.settings)
                Row {
                    // pid.name is a string resource id here. The weight pushes the value text to
                    // the row's right edge.
                    Text(stringResource(pid.name), Modifier.weight(1f), fontSize = 14.sp)
                    Text("$value $unit", fontSize = 14.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
