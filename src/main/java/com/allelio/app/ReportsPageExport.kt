/*
 * Builds a report file on the IO dispatcher, then resets the in-progress flag and tells the user
 * the outcome with a toast.
 */
package com.allelio.app

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun reportsPageExport(ctx: Context, vm: ObdViewModel, making: MutableState<Boolean>) {
    val f = withContext(Dispatchers.IO) { Exporter.report(ctx, vm) }
    making.value = false
    // A null file means saving failed, and the saved toast shows only when the saved file could
    // not be opened.
    if (f == null) Toast.makeText(ctx, R.string.save_failed, Toast.LENGTH_LONG).show()
    else if (!Exporter.open(ctx, f)) Toast.makeText(ctx, R.string.report_saved, Toast.LENGTH_LONG).show()
}
