/*
 * Writes the AppData snapshot through Storage.save using the caller's context.
 */
package com.allelio.app

import android.content.Context

fun saveSnapshot(ctx: Context, snapshot: AppData) {
    Storage.save(ctx, snapshot)
}
