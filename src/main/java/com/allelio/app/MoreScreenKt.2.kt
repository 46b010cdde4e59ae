package com.allelio.app

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PictureAsPdf
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material.icons.rounded.TableChart
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.DateFormat
import java.util.Date

// ── saved reports (PDF + Excel) ──
@Composable private fun ColumnScope.ReportFiles(files: List<SavedFile>, ctx: Context, vm: ObdViewModel) {
    // A divider goes between rows only, never above the first; an empty list draws nothing.
    files.forEachIndexed { i, f ->
        if (i > 0) RowDivider()
        // Only an exact "application/pdf" match counts as a PDF; every other mime type gets the
        // spreadsheet icon, tint and label.
        val isPdf = f.mime == "application/pdf"
        Row(Modifier.fillMaxWidth()
            // A file that no longer exists is dropped from the list; otherwise it is opened in an external app.
            .clickable { if (!Exporter.exists(ctx, f)) { Toast.makeText(ctx, 220, Toast.LENGTH_LONG).show(); vm.removeFile(f) } else if (!Exporter.open(ctx, f)) Toast.makeText(ctx, 221, Toast.LENGTH_LONG).show() }
            .padding(start = 14.dp, top = 10.dp, end = 4.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Icon(if (isPdf) Icons.Rounded.PictureAsPdf else Icons.Rounded.TableChart, null, Modifier.size(26.dp), tint = if (isPdf) Color(0xFFFF8A8A) else Color(0xFF6BE8B2))
            Spacer(Modifier.width(12.dp))
            // The weighted column takes the leftover width, which keeps the share button at the
            // row's right end.
            Column(Modifier.weight(1f)) {
                Text(stringResource(if (isPdf) 222 else 223), color = Pal.text, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                // Date(Long) reads f.time as epoch milliseconds, shown in the device locale as a
                // medium date and short time.
                Text(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(f.time)), color = Pal.muted, fontSize = 12.sp)
            }
            // A 48dp circle minus 12dp padding on each side leaves a 24dp glyph.
            Icon(Icons.Rounded.Share, stringResource(224), Modifier.size(48.dp).clip(CircleShape).bouncy(onClick = { Exporter.share(ctx, f) }).padding(12.dp), tint = LocalAccent.current.tint)
        }
    }
}
