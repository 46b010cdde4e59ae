/*
 * Looks up diagnostic trouble code descriptions from an HTTP API and keeps them in a per-language
 * in-memory map that is loaded lazily from a JSON file and rewritten after each fetch. Callers run
 * init once to set the cache directory; until then the maps live in memory only. fetch picks the
 * codes whose cached entry is absent or stale and asks request for them in chunks of twenty.
 * request builds the query and hands the response body to parse. fetch then stores the results,
 * including placeholders for unknown codes, and saves. cached reads the same maps without touching
 * the network.
 */
package com.allelio.app.obd

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Client for the online DTC API, with a file cache of descriptions per language.
 */
object DtcOnline {
    /** Server base, a setting: -Dallelio.dtcApi=http://127.0.0.1:PORT points it at the stand-in. */
    private val BASE get() = System.getProperty("allelio.dtcApi", "https://api.obd-data.example") + "/obd/v1/dtc"
    /**
     * ignoreUnknownKeys lets cache files and responses carry fields that OnlineDtc lacks without
     * failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Stays null until init runs; while it is null, cache and save skip file I/O.
     */
    private var dir: File? = null

    fun init(ctx: Context) {
        // Only the first call sets the directory; later calls keep it.
        if (dir == null) dir = File(ctx.filesDir, "dtc_online").apply { mkdirs() }
    }

    /** In-memory cache per language. Callers must access it under synchronized(this). */
    private val mem = HashMap<String, HashMap<String, OnlineDtc>>()

    /**
     * Keys separate generic from brand entries: "|P0300" for no brand, "VW|P0300" for brand "VW".
     */
    private fun key(code: String, brand: String?) = "${brand ?: ""}|$code"

    @Synchronized
    private fun cache(lang: String): HashMap<String, OnlineDtc> =
        mem.getOrPut(lang) {
            // If init has not run yet, the map starts empty and stays in mem, so the file is never
            // read for that language afterwards.
            val file = dir?.let { File(it, "$lang.json") }
            val m = HashMap<String, OnlineDtc>()
            // A corrupt or unreadable file is ignored, leaving an empty map.
            if (file != null && file.exists()) try {
                m.putAll(json.decodeFromString(MapSerializer(String.serializer(), OnlineDtc.serializer()), file.readText()))
            } catch (_: Exception) {
            }
            m
        }

    @Synchronized
    private fun save(lang: String) {
        val file = File(dir ?: return, "$lang.json")
        try {
            // The map is written whole to a .tmp sibling and then renamed over the target, so
            // cache never reads a half-written lang.json.
            val tmp = File(file.path + ".tmp")
            // Calling cache here is fine because both methods lock the same monitor and JVM
            // monitors are reentrant.
            tmp.writeText(json.encodeToString(MapSerializer(String.serializer(), OnlineDtc.serializer()), cache(lang)))
            tmp.renameTo(file)
        } catch (_: Exception) {
        }
    }

    /** Single code lookup from the cache, without network traffic. */
    fun cached(code: String, brand: String?, lang: String): OnlineDtc? =
        synchronized(this) { cache(lang)[key(code, brand)] }

    /**
     * The value is in milliseconds: 30 × 86,400,000 = 2,592,000,000.
     */
    private const val MAX_AGE = 30L * 86_400_000 // 30 days

    /**
     * Download descriptions for [codes] from the server and save to the cache.
     * Blocking — call from a background thread. Returns found entries by code.
     */
    fun fetch(codes: Collection<String>, brand: String?, lang: String): Map<String, OnlineDtc> {
        // c is the live shared map, so every read and write below is wrapped in
        // synchronized(this).
        val c = cache(lang)
        val now = System.currentTimeMillis()
        // For example, an "en" entry stored 5 minutes ago is kept when "de" is asked for, but
        // after 11 minutes it is fetched again; any entry older than 30 days is fetched again.
        val missing = synchronized(this) { codes.distinct().filter { code ->
            val o = c[key(code, brand)]
            // Entries in another language are asked for again after ten minutes.
            !(o != null && now - o.time <= MAX_AGE && (o.lang == lang || now - o.time <= 600_000L))
        } }
        if (missing.isNotEmpty()) {
            for (chunk in missing.chunked(20)) {
                // A null result stops the remaining chunks, but earlier chunks are already stored
                // and still saved.
                val got = request(chunk, brand, lang) ?: break // offline: keep what we have
                synchronized(this) {
                    // Each code in the chunk gets written. A placeholder carries the requested
                    // lang, so it is not asked for again until MAX_AGE passes. A server entry
                    // keeps its own lang and may be retried after ten minutes.
                    for (code in chunk) {
                        // Unknown codes are cached too, marked with scope "-".
                        c[key(code, brand)] = got[code]?.copy(time = now)
                            ?: OnlineDtc(code, "-", "", lang = lang, time = now)
                    }
                }
            }
            save(lang)
        }
        // The result also includes codes that were already cached, leaves out "-" placeholders,
        // and merges duplicate codes.
        return synchronized(this) { codes.mapNotNull { code -> c[key(code, brand)]?.takeIf { it.scope != "-" }?.let { code to it } }
            .toMap() }
    }

    private fun request(codes: List<String>, brand: String?, lang: String): Map<String, OnlineDtc>? =
        try {
            val q = buildString {
                // This gives a query such as c=P0300,P0171&b=VW&l=de; only the brand is
                // URL-encoded.
                append("c=").append(codes.joinToString(","))
                if (!brand.isNullOrEmpty()) append("&b=").append(URLEncoder.encode(brand, "UTF-8"))
                append("&l=").append(lang)
            }
            val conn = URL("$BASE?$q").openConnection() as HttpURLConnection
            // Times are in milliseconds: 8 s to connect, 60 s to read.
            conn.connectTimeout = 8000; conn.readTimeout = 60000
            conn.setRequestProperty("User-Agent", "AlleLio")
            try {
                // A non-200 status, like any exception including a parse failure, yields null,
                // which fetch treats as offline.
                if (conn.responseCode == 200)
                    parse(conn.inputStream.bufferedReader().use { it.readText() }, brand)
                else null
            } finally {
                conn.disconnect()
            }
        } catch (_: Exception) {
            null
        }

    /**
     * Parse DTC API response. Picks the most specific entry per code:
     * the entry for brand, otherwise the generic one (scope ""). Takes fix
     * and cause data from the same entry!
     */
    fun parse(text: String, brand: String?): Map<String, OnlineDtc> {
        val root = json.parseToJsonElement(text).jsonObject
        // Without "sources", each lookup yields null and srcName falls back to srcId.
        val sources = root["sources"]?.jsonObject ?: JsonObject(emptyMap())
        val out = HashMap<String, OnlineDtc>()
        // A response without "codes" gives an empty map.
        for ((code, v) in root["codes"]?.jsonObject ?: return out) {
            val entries = v.jsonObject["entries"]?.jsonArray ?: continue
            // For brand "VW" with scopes "" and "VW", the "VW" entry wins. With no brand, only the
            // generic entry can match. With neither, the code is skipped.
            val e = entries.map { it.jsonObject }.let { list ->
                list.firstOrNull { !brand.isNullOrEmpty() && it.str("scope") == brand }
                    ?: list.firstOrNull { it.str("scope").isEmpty() } // generic
            } ?: continue
            val srcId = e.str("src")
            val srcMeta = sources[srcId]?.jsonObject
            val srcName = srcMeta?.let {
                val name = it.str("name")
                val lic = it.str("license")
                // For example, name "A" with license "L" gives "A (L)"; an empty license or "own"
                // leaves the name alone.
                if (lic.isNotEmpty() && lic != "own") "$name ($lic)" else name
            } ?: srcId
            val repair = e["repair"] as? JsonObject
            // Non-numeric values are dropped and doubles truncate, so 149.9 becomes 149. Elements
            // 0 and 1 become costMin and costMax, each defaulting to 0.
            val cost = (repair?.get("estimated_cost_eur") as? JsonArray)?.mapNotNull {
                it.jsonPrimitive.doubleOrNull?.toInt()
            }
            // Each cause becomes a pair of "t" and "p", and causes with an empty "t" are dropped.
            val causes = e["causes"]?.jsonArray?.map { it.jsonObject }
                ?.map { it.str("t") to it.str("p") }?.filter { it.first.isNotEmpty() }
                ?: emptyList()
            val symptoms = e["symptoms"]?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull }
                ?: emptyList()
            val flags = e["flags"] as? JsonObject
            out[code] = OnlineDtc(
                code = code,
                scope = e.str("scope"),
                title = e.str("title"),
                descr = e.str("descr"),
                causes = causes,
                symptoms = symptoms,
                limp = flags?.get("limp_mode_possible")?.jsonPrimitive?.booleanOrNull == true,
                costMin = cost?.getOrNull(0) ?: 0,
                costMax = cost?.getOrNull(1) ?: 0,
                auto = e["auto"]?.jsonPrimitive?.booleanOrNull == true,
                lang = e.str("lang"),
                // entries from the app's own source carry no source name
                source = if (srcId == "allelio") "" else srcName,
            )
        }
        return out
    }

    /**
     * A missing, null or non-primitive value yields "".
     */
    private fun JsonObject.str(k: String): String =
        (this[k] as? JsonPrimitive)?.contentOrNull ?: ""
}
