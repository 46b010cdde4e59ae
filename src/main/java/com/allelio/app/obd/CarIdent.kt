package com.allelio.app.obd

import com.allelio.app.CarSpec
import java.net.HttpURLConnection
import java.net.URL
import java.util.Calendar
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

/**
 * Car identification: make, year and country from the VIN, data from the control unit,
 * and optionally extra data from the NHTSA vPIC database.
 */
object CarIdent {

    // the year code repeats every 30 years
    private const val YEAR_CODES = "ABCDEFGHJKLMNPRSTVWXY123456789"

    // makes whose 10th VIN character is read as the year code outside North America
    private val yearMakes = setOf(
        "Volkswagen", "Audi", "Škoda", "SEAT", "Ford", "Toyota", "Hyundai",
        "Kia", "Honda", "Nissan", "Mazda", "Volvo", "Opel", "Chevrolet",
        "Mitsubishi", "Suzuki", "Subaru"
    )

    // Mercedes: engine by the first 3 digits of the ECU part number
    private data class Engine(val name: String, val cc: String, val fuel: String)

    private val mbEngines = mapOf(
        "611" to Engine("OM611", "2148", "diesel"),
        "612" to Engine("OM612", "2685", "diesel"),
        "613" to Engine("OM613", "3222", "diesel"),
        "628" to Engine("OM628 V8", "3996", "diesel"),
        "629" to Engine("OM629 V8", "3996", "diesel"),
        "640" to Engine("OM640", "1991", "diesel"),
        "642" to Engine("OM642 V6", "2987", "diesel"),
        "646" to Engine("OM646", "2148", "diesel"),
        "647" to Engine("OM647", "2685", "diesel"),
        "648" to Engine("OM648", "3222", "diesel"),
        "651" to Engine("OM651", "2143", "diesel"),
        "654" to Engine("OM654", "1950", "diesel"),
        "656" to Engine("OM656", "2925", "diesel"),
        "668" to Engine("OM668", "1689", "diesel"),
        "111" to Engine("M111", "", "petrol"),
        "112" to Engine("M112 V6", "", "petrol"),
        "113" to Engine("M113 V8", "", "petrol"),
        "166" to Engine("M166", "", "petrol"),
        "266" to Engine("M266", "", "petrol"),
        "271" to Engine("M271", "1796", "petrol"),
        "272" to Engine("M272 V6", "", "petrol"),
        "273" to Engine("M273 V8", "", "petrol"),
        "274" to Engine("M274", "1991", "petrol"),
        "276" to Engine("M276 V6", "", "petrol"),
        "278" to Engine("M278 V8", "4663", "petrol")
    )

    // Mercedes: model, body and dimensions from the VIN series (characters 4-6) and type (characters 7-9)
    private fun mercedes(vin: String): Triple<String, String, String>? {
        // Nine characters are needed to read both the series (index 3–5) and the type (index 6–8).
        if (vin.length < 9) return null
        val fam = vin.substring(3, 6)
        val typ = vin.substring(6, 9)
        return when (fam) {
            "907", "906", "910" -> {
                when (fam) {
                    "906" -> Triple("Sprinter (W906)", "", "")
                    else -> Triple("Sprinter ($fam)", "", "")
                }
            }
            "447" -> {
                // A type code starting with '8' is the passenger variant. The same first digit
                // also selects the body.
                val model = if (typ.startsWith("8")) "V-Class (W447)" else "Vito (W447)"
                val body = when (typ[0]) {
                    '6' -> "van"; '7' -> "mixto"; '8' -> "minibus"
                    else -> ""
                }
                Triple(model, body, "")
            }
            "639" -> {
                val model = if (typ.startsWith("8")) "Viano (W639)" else "Vito (W639)"
                val body = when (typ[0]) {
                    '6' -> "van"; '7' -> "mixto"; '8' -> "minibus"
                    else -> ""
                }
                // body dimensions by type code
                val size = when (typ) {
                    "601" -> "3200|4748"; "603" -> "3200|4993"; "605" -> "3430|5223"
                    "701" -> "3200|4748"; "703" -> "3200|4993"; "705" -> "3430|5223"
                    "711" -> "3200|4748"; "713" -> "3200|4993"
                    "811" -> "3200|4748"; "813" -> "3200|4993"; "815" -> "3430|5223"
                    else -> ""
                }
                Triple(model, body, size)
            }
            else -> null
        }
    }

    private fun fuelFromPid(b: Int): String = when (b) {
        1 -> "petrol"; 4 -> "diesel"; 5, 7 -> "lpg"; 6 -> "cng"
        3, 10 -> "flex"
        8 -> "electric"
        in 0x10..0x17 -> "hybrid"
        else -> ""
    }

    // ten-digit part number in Mercedes notation: A 3+3+2+2
    fun mbPart(d: String): String =
        if (d.length == 10) "A ${d.substring(0, 3)} ${d.substring(3, 6)} " +
            "${d.substring(6, 8)} ${d.substring(8)}" else d

    // make, year and country from the VIN; for Mercedes also model, body and dimensions
    fun fromVin(vin: String): CarSpec {
        val make = VinInfo.make(vin)
        var model = ""
        var body = ""
        var size = ""
        if (make == "Mercedes-Benz") {
            val m = mercedes(vin)
            // If the series is not in the table, the model falls back to the VinInfo name without
            // the make prefix.
            if (m != null) { model = m.first; body = m.second; size = m.third }
            else VinInfo.name(vin)?.removePrefix("Mercedes-Benz")?.trim()?.let { model = it }
        }
        return CarSpec(
            make = make ?: "", model = model, year = year(vin, make), body = body, wheelbase = size,
            country = country(vin), time = System.currentTimeMillis()
        )
    }

    /**
     * Adds data from the control unit: ECU name, calibration,
     * OBD standard, part number, and for Mercedes the engine from the part number.
     * Fuel is set in turn from: the engine table, the ECU's fuel type (which overrides it),
     * compression ignition, the set of supported PIDs.
     */
    fun withEcu(
        s: CarSpec,
        calibration: List<String>,
        ecuName: List<String>,
        part: String?,   // ECU part number, if known
        fuelByte: Int?,  // fuel type reported by the ECU
        obdByte: Int?,   // the ECU's OBD standard
        compression: Boolean?,  // compression ignition = diesel engine
        supported: Set<Int> = emptySet()
    ): CarSpec {
        // Duplicate calibrations are listed once. An empty list keeps the previous value.
        val cal = calibration.distinct().joinToString(", ").ifEmpty { s.calibration }
        // Leading dashes and spaces are stripped from each ECU name part before they are joined.
        val ecu = ecuName.joinToString(" ") { it.trimStart('-', ' ') }.ifEmpty { s.ecuName }
        // A null or unlisted OBD code keeps the previous standard.
        val obd = obdByte?.let { obdNames[it] } ?: s.obdStd
        var r = s.copy(ecuName = ecu, calibration = cal, obdStd = obd)
        // part number: the given one, or the first ten-digit calibration
        val digits = part ?: calibration.firstOrNull {
            // This fallback is used only when part is null. It takes the first calibration made of
            // exactly ten digits.
            it.length == 10 && it.all { c -> c.isDigit() }
        }
        if (digits != null) {
            r = r.copy(ecuPart = mbPart(digits))
            // a Mercedes part number with "15" at the 4th and 5th positions identifies the engine
            if (s.make == "Mercedes-Benz" && digits.length == 10 && digits[3] == '1' && digits[4] == '5') {
                val e = mbEngines[digits.substring(0, 3)]
                if (e != null) {
                    // with no displacement in the table, the current one is kept
                    r = r.copy(engine = e.name, displacement = e.cc.ifEmpty { r.displacement }, fuel = e.fuel)
                }
            }
        }
        // the fuel type reported by the ECU takes priority
        val pidFuel = fuelByte?.let { fuelFromPid(it) } ?: ""
        // This line is what lets the ECU's reported fuel override the engine table. Codes that
        // fuelFromPid does not know give "", so they keep the earlier value, and the two fallbacks
        // below run only while fuel is still empty. Moving them above this line would let a guess
        // beat a reported fuel.
        if (pidFuel.isNotEmpty()) r = r.copy(fuel = pidFuel)
        // compression ignition = diesel
        if (r.fuel.isEmpty() && compression == true) r = r.copy(fuel = "diesel")
        // as a last resort, fuel from the set of supported PIDs
        if (r.fuel.isEmpty()) r = r.copy(fuel = fuelFromPids(supported))
        return r
    }

    // fuel from the supported PIDs: needs at least 3; PID 06, 07 or 14-1B
    // means petrol, otherwise diesel
    fun fuelFromPids(supported: Set<Int>): String {
        if (supported.size < 3) return ""
        val petrol = supported.contains(0x06) || supported.contains(0x07) ||
            (0x14..0x1B).any { supported.contains(it) }
        return if (petrol) "petrol" else "diesel"
    }

    // country from the first two VIN characters
    fun country(vin: String): String {
        // A VIN shorter than two characters gives no country. An unlisted pair also gives "".
        if (vin.length < 2) return ""
        val a = vin[0]
        val b = vin[1]
        return when (a) {
            '1', '4', '5' -> "US"
            '2' -> "CA"
            '3' -> "MX"
            '6' -> "AU"
            '7' -> "NZ"
            'J' -> "JP"
            'K' -> if (b in 'L'..'R') "KR" else ""
            'L' -> "CN"
            'M' -> if (b in 'A'..'E') "IN" else ""
            'W' -> "DE"
            'Z' -> if (b in 'A'..'R') "IT" else ""
            'V' -> when (b) {
                in 'A'..'E' -> "AT"
                in 'F'..'R' -> "FR"
                in 'S'..'W' -> "ES"
                else -> ""
            }
            'S' -> when (b) {
                in 'A'..'M' -> "GB"
                in 'N'..'T' -> "DE"
                in 'U'..'Z' -> "PL"
                else -> ""
            }
            'Y' -> when (b) {
                in 'A'..'E' -> "BE"
                in 'F'..'K' -> "FI"
                in 'S'..'W' -> "SE"
                else -> ""
            }
            'T' -> when (b) {
                in 'A'..'H' -> "CH"
                in 'J'..'P' -> "CZ"
                in 'R'..'V' -> "HU"
                else -> ""
            }
            'U' -> if (b in 'U'..'Z' || b in '0'..'7') "RO" else ""
            '9' -> if (b in 'A'..'E') "BR" else ""
            'X' -> if (b in 'S'..'W' || b in '0'..'9' || b == 'T') "RU" else ""
            else -> ""
        }
    }

    // year from the 10th VIN character; outside North America only for makes in yearMakes,
    // and then the newer code cycle, unless it falls later than next year
    @Suppress("ReturnCount")
    fun year(vin: String, make: String?): String {
        if (vin.length != 17) return ""
        val northAmerica = vin[0] in "12345"
        // A null make is never in yearMakes, so non-North-American VINs of unknown make get no
        // year.
        if (!northAmerica && make !in yearMakes) return ""
        // Letters I, O, Q and Z are not in YEAR_CODES, so they return "".
        val i = YEAR_CODES.indexOf(vin[9])
        if (i < 0) return ""
        // Each code maps to two years 30 apart. For example, 'A' (index 0) gives 1980 or 2010, and
        // 'Y' (index 20) gives 2000 or 2030.
        val lo = 1980 + i
        val hi = lo + 30
        val now = Calendar.getInstance().get(Calendar.YEAR)
        return (if (northAmerica) {
            // a digit at the 7th position: older code cycle; a letter: newer
            if (vin[6].isDigit()) lo else hi
        } else if (hi <= now + 1) hi else lo).toString()
    }

    private val obdNames = mapOf(
        1 to "OBD-II (CARB)", 2 to "OBD (EPA)", 3 to "OBD + OBD-II",
        4 to "OBD-I", 6 to "EOBD", 7 to "EOBD + OBD-II", 8 to "EOBD + OBD",
        9 to "EOBD + OBD + OBD-II", 10 to "JOBD", 11 to "JOBD + OBD-II",
        12 to "JOBD + EOBD", 13 to "JOBD + EOBD + OBD-II",
        17 to "EMD", 18 to "EMD+", 19 to "HD OBD-C", 20 to "HD OBD", 21 to "WWH OBD",
        23 to "HD EOBD-I", 24 to "HD EOBD-I N", 25 to "HD EOBD-II", 26 to "HD EOBD-II N",
        28 to "OBDBr-1", 29 to "OBDBr-2", 30 to "KOBD", 31 to "IOBD I", 32 to "IOBD II",
        33 to "HD EOBD-IV"
    )

    // turns empty and placeholder values from vPIC into an empty string
    private fun clean(v: String?): String {
        val t = v?.trim() ?: ""
        // "0" also counts as empty, so zero cylinders, displacement or power never reach the
        // result.
        return if (t.isNotEmpty() && t != "null" && !t.equals("Not Applicable", true) && t != "0") t else ""
    }

    // NHTSA vPIC base address; the allelio.vpicApi setting points to another server
    private val vpicBase get() = System.getProperty("allelio.vpicApi", "https://vpic.nhtsa.dot.gov")

    // VIN decoding via NHTSA vPIC; null on error or when there is no data
    fun online(vin: String): CarSpec? = try {
        val url = URL("$vpicBase/api/vehicles/DecodeVinValuesExtended/$vin?format=json")
        val c = url.openConnection() as HttpURLConnection
        c.connectTimeout = 8000
        c.readTimeout = 10000
        c.setRequestProperty("User-Agent", "AlleLio")
        // For HTTP error statuses HttpURLConnection throws when reading the stream, which also
        // ends in null.
        val text = try { c.inputStream.bufferedReader().use { it.readText() } } finally { c.disconnect() }
        // A missing "Results" (!!) or an empty array (first()) throws here. The catch below turns
        // that into null.
        val res = Json.parseToJsonElement(text).jsonObject["Results"]!!.jsonArray.first().jsonObject
        fun f(k: String) = clean((res[k] as? JsonPrimitive)?.content)
        val gas = f("FuelTypePrimary")
        // The cc value is preferred. Litres are used only when cc is absent or not numeric, for
        // example "2.0" gives "2000".
        val cc = f("DisplacementCC").toDoubleOrNull()?.let { Math.round(it).toString() }
            ?: f("DisplacementL").toDoubleOrNull()?.let { Math.round(it * 1000).toString() }
            ?: ""
        val cyl = f("EngineCylinders")
        val config = f("EngineConfiguration").lowercase()
        val layout = when {
            // The engine string is built from layout and cylinders: "V-Shaped" with 6 gives "V6",
            // and an unknown configuration gives "6 cyl".
            config.startsWith("v") -> "V"; config.startsWith("in") -> "R"; config.startsWith("hor") -> "B"; else -> ""
        }
        val hp = f("EngineHP").toDoubleOrNull()?.let { Math.round(it).toString() } ?: ""
        val kw = f("EngineKW").toDoubleOrNull()?.let { Math.round(it).toString() } ?: ""
        val spec = CarSpec(
            make = f("Make").lowercase().split(' ', '-')
                .joinToString(" ") { w -> w.replaceFirstChar { it.uppercase() } }
                .replace("Mercedes Benz", "Mercedes-Benz"),
            model = listOf(f("Model"), f("Series"), f("Trim"))
                .filter { it.isNotEmpty() }.distinct().joinToString(" "),
            year = f("ModelYear"),
            engine = listOf(
                f("EngineModel"),
                if (cyl.isEmpty()) "" else if (layout.isEmpty()) "$cyl cyl" else "$layout$cyl"
            ).filter { it.isNotEmpty() }.joinToString(" · "),
            displacement = cc,
            fuel = when {
                // Electrification is checked first, so a HEV whose primary fuel is "Gasoline"
                // becomes "hybrid".
                f("ElectrificationLevel").contains("HEV", true) -> "hybrid"
                gas.startsWith("Gasoline", true) -> "petrol"
                gas.startsWith("Diesel", true) -> "diesel"
                gas.startsWith("Electric", true) -> "electric"
                gas.contains("FFV", true) || gas.contains("Flex", true) -> "flex"
                gas.contains("CNG", true) -> "cng"
                gas.contains("LPG", true) -> "lpg"
                else -> gas
            },
            power = if (hp.isNotEmpty() && kw.isNotEmpty()) "$hp|$kw"
            else if (hp.isNotEmpty()) "$hp|${Math.round(hp.toDouble() * 0.7457)}" else "",
            body = f("BodyClass"),
            drive = f("DriveType"),
            gearbox = listOf(f("TransmissionStyle"),
                f("TransmissionSpeeds").let { if (it.isNotEmpty()) "$it-sp" else "" })
                .filter { it.isNotEmpty() }.joinToString(" "),
            online = true
        )
        // A decode with no model, year or displacement is treated as no data and gives null.
        spec.takeIf { it.model.isNotEmpty() || it.year.isNotEmpty() || it.displacement.isNotEmpty() }
    } catch (e: Exception) { null }

    // fills missing fields from the network; local values take priority, except the year
    fun merge(base: CarSpec, o: CarSpec?): CarSpec = if (o == null) base else base.copy(
        make = pick(base.make, o.make),
        model = pick(base.model, o.model),
        year = pick(o.year, base.year),
        engine = pick(base.engine, o.engine),
        displacement = pick(base.displacement, o.displacement),
        fuel = pick(base.fuel, o.fuel),
        power = pick(base.power, o.power),
        body = pick(base.body, o.body),
        drive = pick(base.drive, o.drive),
        gearbox = pick(base.gearbox, o.gearbox),
        online = true
    )

    /**
     * Returns a unless it is empty. merge passes the online value first only for year.
     */
    private fun pick(a: String, b: String) = a.ifEmpty { b }
}
