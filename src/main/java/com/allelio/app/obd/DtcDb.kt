/*
 * Decodes OBD trouble codes offline into a localized title, a severity and a likely cause. init
 * stores the application context. load parses codes.json once into three things: the entry table,
 * a VIN-prefix list and brand labels. Per-language dictionaries are parsed when first needed and
 * cached. info uses a brand-specific "brand:code" row first, then the generic row, and otherwise
 * builds a family description from the code's letter and digits. Each word falls back to English,
 * and then to the raw key or an empty string.
 */
package com.allelio.app.obd

import android.content.Context
import java.util.HashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Offline DTC decoder.
 *
 * The table is a compact pool (assets/dtc/codes.json: short system+fault keys,
 * variable-length locations, cause keys; brand-specific rows keyed "brand:code")
 * plus per-language word dictionaries (assets/dtc/<lang>.json). An assembler
 * stitches them into a description.
 */
object DtcDb {

    /**
     * One parsed row of the code table; kind decides which branch of title turns it into text.
     */
    private class Entry(
        val sev: Int,          // severity
        val kind: String,      // "s"=special key, "m"=misfire, else fault-at-location
        val subject: String,   // special key, misfire cylinder or component key
        val fault: String?,    // fault key
        val loc: JsonArray?,   // location template: [kind, args...]
        val cause: String?,    // most-likely-cause key
    )

    /**
     * Stays null until init; readAsset then returns null, so load finds no table and unknown codes
     * fall back to family text.
     */
    private var app: Context? = null
    private val json = Json { ignoreUnknownKeys = true }
    private var table: Map<String, Entry> = emptyMap()
    private var wmi: List<Pair<String, String>> = emptyList()      // prefix → brand, longest first
    private var brands: Map<String, String> = emptyMap()           // brand → display label
    /**
     * Set before any reading, so later calls return at once even when the first read found nothing
     * or threw.
     */
    private var loaded = false
    /**
     * Keyed by the normalized language code; only dictionaries that were read are cached, so a
     * missing language is looked up again on each call.
     */
    private val dicts = HashMap<String, JsonObject>()

    /**
     * Keeps the application context rather than the one passed in; only the first call has any
     * effect.
     */
    fun init(ctx: Context) { if (app == null) app = ctx.applicationContext }

    /**
     * Any exception, such as a missing asset, becomes null, which callers treat as absent data.
     */
    private fun readAsset(name: String): String? = try {
        app?.assets?.open(name)?.bufferedReader()?.use { it.readText() }
    } catch (e: Exception) { null }

    /**
     * Both a missing element and JSON null give null; a non-primitive element throws from
     * jsonPrimitive.
     */
    private fun str(e: JsonElement?): String? = if (e == null || e is JsonNull) null else e.jsonPrimitive.content

    @Synchronized
    private fun load() {
        if (loaded) return
        loaded = true
        val txt = readAsset("dtc/codes.json") ?: return
        val root = json.parseToJsonElement(txt).jsonObject
        val t = HashMap<String, Entry>()
        // Each row is positional: [severity, kind, subject, fault, location, cause]. A location that is not
        // an array becomes null, and a missing "codes", "wmi" or "brands" section throws.
        for ((code, v) in root["codes"]!!.jsonObject) {
            // The row must have at least six elements, or indexing throws and the rest of the
            // table is not built.
            val a = v.jsonArray
            t[code] = Entry(
                sev = a[0].jsonPrimitive.int,
                kind = a[1].jsonPrimitive.content,
                subject = a[2].jsonPrimitive.content,
                fault = str(a[3]),
                loc = a[4] as? JsonArray,
                cause = str(a[5]),
            )
        }
        table = t
        // Each brand lists several prefixes, and these are flattened to prefix-to-brand pairs.
        // Sorting longest first means that with "ABC" and "ABCD" both present, a VIN starting
        // "ABCD" matches the longer one.
        wmi = root["wmi"]!!.jsonObject
            .flatMap { (brand, v) -> v.jsonArray.map { it.jsonPrimitive.content to brand } }
            .sortedByDescending { it.first.length }
        brands = root["brands"]!!.jsonObject.mapValues { it.value.jsonPrimitive.content }
    }

    @Synchronized
    private fun dict(lang: String): JsonObject? {
        // "iw" is the older Java locale code for Hebrew, so it reads the same he.json.
        val l = if (lang == "iw") "he" else lang
        dicts[l]?.let { return it }
        val d = readAsset("dtc/$l.json")
            ?.let { json.parseToJsonElement(it).jsonObject }
        if (d != null) dicts[l] = d
        return d
    }

    // Looks the word up in the requested language, falling back to English.
    private fun word(lang: String, section: String, key: String): String? =
        str(dict(lang)?.get(section)?.jsonObject?.get(key))
            ?: str(dict("en")?.get(section)?.jsonObject?.get(key))

    /** Display label for a brand key, or the key with its first letter capitalized. */
    fun brandName(key: String): String {
        load()
        return brands[key] ?: key.replaceFirstChar { it.uppercase() }
    }

    /** Brand key inferred from the VIN's world-manufacturer prefix, or null. */
    fun brandOf(vin: String?): String? {
        if (vin.isNullOrBlank()) return null
        load()
        val v = vin.uppercase()
        // The first match in longest-first order is the most specific prefix.
        return wmi.firstOrNull { v.startsWith(it.first) }?.second
    }

    // ── Assembly ──────────────────────────────────────────────────────────

    private fun locArg(loc: JsonArray, i: Int): String = loc.getOrNull(i)?.jsonPrimitive?.content ?: ""

    private fun locText(lang: String, loc: JsonArray): String {
        // A missing template gives an empty location, and title then leaves out the parentheses.
        val tpl = word(lang, "loc", loc[0].jsonPrimitive.content) ?: return ""
        // Each kind fills its own placeholders from the following array items; a missing item
        // becomes an empty string, and an unknown kind gives an empty location.
        return when (loc[0].jsonPrimitive.content) {
            "b"   -> tpl.replace("{b}", locArg(loc, 1))
            "x"   -> tpl.replace("{x}", locArg(loc, 1))
            "bs"  -> tpl.replace("{b}", locArg(loc, 1)).replace("{s}", locArg(loc, 2))
            "xb"  -> tpl.replace("{x}", locArg(loc, 1)).replace("{b}", locArg(loc, 2))
            "cyl" -> tpl.replace("{n}", locArg(loc, 1))
            else  -> ""
        }
    }

    private fun title(lang: String, e: Entry): String = when (e.kind) {
        "s" -> word(lang, "special", e.subject) ?: e.subject
        "m" -> {
            // The misfire template is a top-level string, not a section. With "Misfire {n}" and
            // subject "3", the result is "Misfire 3".
            val tpl = str(dict(lang)?.get("misfire"))
                ?: str(dict("en")?.get("misfire")) ?: "Misfire {n}"
            tpl.replace("{n}", e.subject)
        }
        else -> {
            val comp = word(lang, "comp", e.subject) ?: e.subject
            val fault = e.fault?.let { word(lang, "fault", it) } ?: ""
            val loc = e.loc?.let { locText(lang, it) } ?: ""
            // Builds "component (location) — fault", skipping any part that came out empty.
            buildString {
                append(comp)
                if (loc.isNotEmpty()) append(" (").append(loc).append(")")
                if (fault.isNotEmpty()) append(" — ").append(fault)
            }
        }
    }

    fun info(code: String, lang: String, brand: String? = null, diesel: Boolean = false): DtcInfo {
        load()
        // A brand-specific row is tried only when a brand key is given.
        val brandEntry = brand?.let { table["$it:$code"] }
        val e = brandEntry ?: table[code]
        if (e != null) {
            // The brand label is filled only when the brand row matched, and is empty if that
            // brand has no label.
            return DtcInfo(
                code = code,
                title = title(lang, e),
                severity = e.sev,
                causes = e.cause?.let { word(lang, "cause", it) } ?: "",
                known = true,
                brand = if (brandEntry != null) brand?.let { brands[it] } ?: "" else ""
            )
        }
        // For a code missing from the table, the title and severity are derived from the code text
        // alone.
        return DtcInfo(
            code = code,
            title = family(code, lang, diesel),
            severity = familySeverity(code),
            causes = "",
            known = false
        )
    }

    /**
     * Matched in order, for example P0301 → 3, U0100 → 2, P0420 → 1, and every other code → 2.
     */
    private fun familySeverity(code: String): Int = when {
        code.startsWith("P03") -> 3
        code.startsWith("U0") -> 2
        code.startsWith("P04") -> 1
        else -> 2
    }

    private fun family(code: String, lang: String, diesel: Boolean = false): String {
        val g = code.getOrNull(0)
        val d1 = code.getOrNull(1)
        val d2 = code.getOrNull(2)
        // In diesel mode, any P code whose third character is '3' becomes powertrain plus the
        // maker suffix, whatever its second digit.
        if (diesel && g == 'P' && d2 == '3') {
            return "${word(lang, "family", "powertrain") ?: "?"}${word(lang, "family", "maker") ?: ""}"
        }
        // For P, the maker flag is set for P1xxx and P30xx–P33xx; for other letters it is set when
        // the second character is '1' or '2'. So P1234 and C1234 set it, while P0301 does not.
        val maker = if (g == 'P') (d1 == '1' || (d1 == '3' && (d2 in '0'..'3'))) else (d1 == '1' || d1 == '2')
        // Non-P letters map by letter. P codes map by the third character, so P0420 → emissions.
        val sys = if (g != 'P') when (g) {
            'C' -> "chassis"; 'B' -> "body"; 'U' -> "network"; else -> "powertrain"
        } else when (d2) {
            '0', '1' -> "fuel_air"; '2' -> "injector"; '3' -> "ignition"; '4' -> "emissions"
            '5' -> "speed_idle"; '6' -> "computer"; '7', '8', '9' -> "transmission"
            'A' -> "hybrid"; else -> "powertrain"
        }
        val base = word(lang, "family", sys) ?: "?"
        // The maker word is appended directly, with no separator added.
        return base + (if (maker) (word(lang, "family", "maker") ?: "") else "")
    }
}
