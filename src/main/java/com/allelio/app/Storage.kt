/*
 * Keeps app data as one JSON file: load gives an empty AppData if the file is missing or fails to
 * decode, and save writes a temp file, then renames it over the real one.
 */
package com.allelio.app

import android.content.Context
import java.io.File
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/** Simple JSON persistence in the app's private "files" folder. */
object Storage {
    /**
     * Decoding skips unknown keys, and encoding writes default-valued fields too.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private fun file(ctx: Context) = File(ctx.filesDir, "data.json")

    fun load(ctx: Context): AppData = try {
        val f = file(ctx)
        if (f.exists()) json.decodeFromString<AppData>(f.readText()) else AppData()
    } catch (e: Exception) { AppData() }

    fun save(ctx: Context, data: AppData) {
        val f = file(ctx)
        val tmp = File(f.parentFile, "data.json.tmp")
        tmp.writeText(json.encodeToString(data))
        tmp.renameTo(f)
    }
}
