package com.allelio.app

import android.content.Context

/** App version name, or an empty string if it can't be read. */
object BuildInfo {
    fun version(ctx: Context): String = try {
        // A null versionName also maps to an empty string.
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: ""
    } catch (_: Exception) { "" }
}
