package com.allelio.app

import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PictureAsPdf
import androidx.compose.material.icons.rounded.TableChart
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

// Reports section of the screen: its heading, the button that builds a PDF, the notice shown
// while no scan exists, and the list of saved files.
@Composable
private fun ColumnScope.ReportsPage(vm: ObdViewModel) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var making by remember { mutableStateOf(false) }

    Text(stringResource(R.string.reports_explain), color = Pal.muted, fontSize = 14.sp)
    GlossButton(stringResource(R.string.make_report), Modifier.fillMaxWidth(), Icons.Rounded.PictureAsPdf,
        enabled = vm.lastScan > 0 && !making,
        onClick = {
            val last = vm.lastScan
            if (last == 0L) { Toast.makeText(ctx, ctx.getString(R.string.report_need_scan), Toast.LENGTH_LONG).show(); return@GlossButton }
            making = true
            scope.launch {
                // The finally block clears making on success, null and exception alike; without it
                // the button would stay disabled after any failure.
                try {
                    // Uses the scan id captured before launch, so a newer scan finishing mid-build
                    // does not change which scan the report covers.
                    val e = vm.data.entriesForScan(last)
                    val vin = vm.data.vinOf(e); val ts = vm.data.timeOf(e)
                    val file = com.allelio.app.report.PdfReport.createAndSave(ctx, vin, ts)
                    // A null file means the PDF could not be saved; the same failure toast as an
                    // exception is shown.
                    if (file != null) {
                        Toast.makeText(ctx, ctx.getString(R.string.report_saved), Toast.LENGTH_SHORT).show()
                        shareFile(ctx, file, "application/pdf")
                    } else Toast.makeText(ctx, ctx.getString(R.string.save_failed), Toast.LENGTH_LONG).show()
                } catch (ex: Exception) {
                    android.util.Log.e("PDF", "generate failed", ex)
                    Toast.makeText(ctx, ctx.getString(R.string.save_failed), Toast.LENGTH_LONG).show()
                } finally { making = false }
            }
        })
    if (vm.lastScan == 0L) Text(stringResource(R.string.report_need_scan), color = Pal.faint, fontSize = 13.sp)

    // Lists files in the reverse of their stored order.
    val files = vm.data.files.reversed()
    SectionLabel(stringResource(R.string.saved_files))
    if (files.isEmpty()) InfoCard(stringResource(R.string.no_files))
    else GroupBox {
        // Each row is labelled by the bare file name, e.g. "/a/b/scan_7.pdf" shows "scan_7".
        files.forEach { p ->
            ListRow(
                if (p.endsWith(".pdf")) Icons.Rounded.PictureAsPdf else Icons.Rounded.TableChart,
                p.substringAfterLast('/').substringBeforeLast('.'),
                p, open = true, role = Role.Button
            ) {
                // An unknown path, a path outside the provider's roots or no viewer app would
                // throw here; runCatching turns that into a toast.
                runCatching {
                    val f = java.io.File(p)
                    // Anything not ending in ".pdf" opens as CSV.
                    val mime = if (p.endsWith(".pdf")) "application/pdf" else "text/csv"
                    // This authority must match the FileProvider declared for the app.
                    val uri = androidx.core.content.FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", f)
                    ctx.startActivity(Intent(Intent.ACTION_VIEW).apply { setDataAndType(uri, mime); addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION) })
                }.onFailure { Toast.makeText(ctx, Store.humanError(it, ctx), Toast.LENGTH_LONG).show() }
            }
        }
    }
    Text(stringResource(R.string.downloads_folder), color = Pal.faint, fontSize = 13.sp)
}
