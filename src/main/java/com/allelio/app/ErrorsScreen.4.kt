package com.allelio.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.DesktopStringResources
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.allelio.app.obd.DtcDb

import java.text.DateFormat
import java.util.Date

// Rows of the scan history: the scan time, then stored codes followed by pending codes not already stored.
@Composable
private fun ColumnScope.HistoryItems(
    list: List<com.allelio.app.ScanRecord>,
    vm: ObdViewModel
) {
    // Only the first 50 records of the list are shown.
    list.take(50).forEachIndexed { i, r ->
        if (i > 0) RowDivider()
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Formatted with the default locale, as a medium date and a short time.
            val dt = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(r.time))
            Text(dt, color = Pal.text, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            // Pending codes already in stored are dropped so each code shows once, with stored
            // codes first. For example, stored [P0300] and pending [P0300, P0171] give [P0300,
            // P0171].
            val all = r.stored + r.pending.filterNot { r.stored.contains(it) }
            // This line appears only when both lists are empty.
            if (all.isEmpty()) Text(DesktopStringResources.stringResource(75), color = Pal.okText, fontSize = 12.sp)
            // car is null when no car matches r.carId, and the lookup then gets a null VIN.
            val car = vm.data.cars.firstOrNull { it.id == r.carId }
            val brand = DtcDb.brandOf(car?.vin)
            all.forEach { code ->
                val info = DtcDb.info(code, Lang.code, brand, vm.isDiesel())
                Text("$code  ${info.title}",
                    color = Pal.muted, fontSize = 12.sp, maxLines = 1,
                    overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

@Composable
private fun freezeDialogDismissButton(onDismiss: () -> Unit) {
    TextButton(onClick = onDismiss) { Text(DesktopStringResources.stringResource(R.string.close)) }
}

@Composable
private fun freezeDialogMessage(code: String) {
    Text(DesktopStringResources.stringResource(84, code))
}
