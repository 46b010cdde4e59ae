/*
 * Builds the report on the IO dispatcher, clears the making flag, then shows a toast if saving
 * failed or the saved file could not be opened.
 */
package com.allelio.app

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Builds the error report off the main thread, then opens it or reports the failure.
class ErrorsExportAction(
    private val ctx: Context,
    private val vm: ObdViewModel,
    private val making: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val f = withContext(Dispatchers.IO) { Exporter.report(ctx, vm) }
        // Cleared once the IO work returns, whether or not a file was produced.
        making.value = false
        if (f == null) Toast.makeText(ctx, R.string.save_failed, Toast.LENGTH_LONG).show()
        else if (!Exporter.open(ctx, f)) Toast.makeText(ctx, R.string.report_saved, Toast.LENGTH_LONG).show()
    }
}
