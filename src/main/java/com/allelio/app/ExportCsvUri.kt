/*
 * Encodes the CSV text as UTF-8 bytes and saves it through Exporter.saveToDownloads.
 */
package com.allelio.app

import android.content.Context
import android.net.Uri

fun exportCsvUri(ctx: Context, name: String, text: String): Uri? =
    Exporter.saveToDownloads(ctx, name, "text/csv", text.toByteArray())
