/*
 * Fetches per-car facts, make and model lists and search hits over HTTP from a base URL read from
 * a system property on every request, and caches facts as JSON files. init must run first to set
 * the cache directory; until then file() returns null, so facts skip the disk entirely. fetch
 * serves the cached copy while it is fresh, otherwise asks the server, saves the result and
 * returns it. It falls back to the stale copy on any failure. Make and model lists are kept in
 * memory per URL for the life of the process.
 */
package com.allelio.app.obd

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Car facts from the service.
 *
 * On-disk cache with a TTL. No network — we return what was saved earlier.
 */
object CarFacts {
    // Server address is a setting (-Dallelio.factsApi=http://127.0.0.1:PORT), read at each request.
    private val BASE: String get() = System.getProperty("allelio.factsApi", "https://api.carfacts.example") + "/obd/v1/car"
    /**
     * 7 × 24 × 3600 × 1000 ms.
     */
    private const val MAX_AGE = 604_800_000L // one week
    private var dir: File? = null

    fun init(ctx: Context) {
        // Only the first call sets the directory; later contexts are ignored.
        if (dir == null) dir = File(ctx.filesDir, "car_facts").apply { mkdirs() }
    }

    private val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
    }
    /**
     * Never cleared; failed requests are not stored, so they are retried on the next call.
     */
    private val lists = HashMap<String, List<String>>()

    // Cache file name — hash of the normalized request key
    private fun file(region: String, make: String, model: String, year: Int, lang: String): File? {
        val key = "v3|$region|$make|$model|$year|$lang".uppercase(Locale.ROOT)
        // The key is uppercased, every character other than A–Z, 0–9 and '|' becomes '_', and the
        // String hashCode is written as unsigned hex. The "v3" prefix means changing it leaves
        // older files unread.
        val name = key.replace(Regex("[^A-Z0-9|]"), "_").hashCode().toUInt().toString(16)
        return dir?.let { File(it, "$name.json") }
    }

    fun cached(region: String, make: String, model: String, year: Int, lang: String): CarFactsData? = try {
        file(region, make, model, year, lang)?.takeIf { it.exists() }?.let {
            json.decodeFromString(CarFactsData.serializer(), it.readText())
        }
    } catch (e: Exception) {
        null
    }

    fun fetch(
        region: String,
        make: String,
        model: String,
        year: Int,
        lang: String,
        force: Boolean = false,
    ): CarFactsData? {
        val old = cached(region, make, model, year, lang)
        val now = System.currentTimeMillis()
        // A nonzero pending count forces a refetch on every call, even for a fresh copy.
        if (!force && old != null && now - old.time < MAX_AGE && old.pending == 0) return old
        // A year of zero or less is left out of the query.
        val q = "make=" + enc(make) + "&model=" + enc(model) + (if (year > 0) "&year=$year" else "") +
            "&l=" + lang + "&region=" + region
        // With no response, the old copy is returned however stale, or null if there is none.
        val text = get("$BASE?$q") ?: return old
        return try {
            // The freshness stamp is the local clock at fetch time.
            val d = parse(text).copy(time = now)
            file(region, make, model, year, lang)?.let { f ->
                // write to a temp file, then replace the cache file
                val tmp = File(f.path + ".tmp")
                tmp.writeText(json.encodeToString(CarFactsData.serializer(), d))
                tmp.renameTo(f)
            }
            d
        } catch (e: Exception) {
            old
        }
    }

    fun parse(text: String): CarFactsData = json.decodeFromString(CarFactsData.serializer(), text)

    private fun list(url: String, field: String): List<String> {
        synchronized(lists) { lists[url] }?.let { return it }
        val t = get(url) ?: return emptyList()
        return try {
            // A response without the field yields an empty list, and that empty list is cached.
            json.decodeFromString(MapSerializer(String.serializer(), ListSerializer(String.serializer())), t)[field]
                .orEmpty()
                .also { synchronized(lists) { lists[url] = it } }
        } catch (e: Exception) {
            emptyList()
        }
    }

    fun makes(region: String): List<String> = list("$BASE/makes?region=$region", "makes")

    fun models(region: String, make: String): List<String> =
        list("$BASE/models?region=$region&make=" + enc(make), "models")

    fun search(region: String, q: String): List<CarHit>? {
        // A null result means no usable response; an empty list means the body could not be read
        // or had no results.
        val t = get("$BASE/search?region=$region&q=" + enc(q)) ?: return null
        return try {
            json.decodeFromString(MapSerializer(String.serializer(), ListSerializer(CarHit.serializer())), t)["results"]
                ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    private fun enc(s: String): String = URLEncoder.encode(s.trim(), "UTF-8")

    private fun get(url: String): String? = try {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 8000
        conn.readTimeout = 60000
        conn.setRequestProperty("User-Agent", "AlleLio")
        try {
            // Any status other than 200 is treated like a network failure.
            if (conn.responseCode != 200) null
            else conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } finally {
            conn.disconnect()
        }
    } catch (e: Exception) {
        null
    }
}
