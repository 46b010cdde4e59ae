package com.allelio.app

import android.content.Context
import com.allelio.app.obd.Kind
import com.allelio.app.obd.Pid
import java.text.NumberFormat
import java.util.Locale

/**
 * Format and unit conversion for the UI.
 *
 * Converts values to the units chosen by the user in settings, with
 * localized unit names.
 */

/** Number with decimal precision, per the current locale (grouped). */
fun num(v: Double, decimals: Int): String {
    val f = NumberFormat.getNumberInstance(Locale.getDefault())
    f.minimumFractionDigits = decimals
    f.maximumFractionDigits = decimals
    // Grouping is on, so in a US locale 12345.6 with 1 decimal becomes "12,345.6".
    f.isGroupingUsed = true
    return f.format(v)
}

/** Convert a measurement value into the unit selected in settings. */
fun convert(kind: Kind, v: Double, s: Settings): Double = when (kind) {
    // Only SPEED, DIST and TEMP are converted. For example, 100 km/h becomes 62.1371 mph.
    Kind.SPEED, Kind.DIST -> if (s.miles) v * 0.621371 else v
    // For example, 100 °C becomes 100 * 9 / 5 + 32 = 212 °F.
    Kind.TEMP -> if (s.fahrenheit) v * 9 / 5 + 32 else v
    else -> v
}

/** Unit name for a measurement type (localized). */
fun unitOf(ctx: Context, kind: Kind, s: Settings): String = ctx.getString(
    when (kind) {
        // There is no else branch, so every Kind needs a case here or this does not compile.
        Kind.RPM -> R.string.u_rpm
        Kind.SPEED -> if (s.miles) R.string.u_mph else R.string.u_kmh
        Kind.TEMP -> if (s.fahrenheit) R.string.u_f else R.string.u_c
        Kind.PERCENT -> R.string.u_pct
        Kind.VOLT -> R.string.u_v
        Kind.GPS -> R.string.u_gps
        Kind.KPA -> R.string.u_kpa
        Kind.DEG -> R.string.u_deg
        Kind.SEC -> R.string.u_s
        Kind.DIST -> if (s.miles) R.string.u_mi else R.string.u_km
        Kind.LPH -> R.string.u_lph
    },
)

/**
 * Format a measurement value for display: number + units, as a pair.
 * Signed fuel-trim percentages get an explicit + sign.
 */
fun formatValue(ctx: Context, p: Pid, v: Double, s: Settings): Pair<String, String> {
    val c = convert(p.kind, v, s)
    val numStr = when {
        // Only strictly positive values get "+". Zero gets no sign, and negative values already
        // carry a minus.
        p.code == 0x06 || p.code == 0x07 || p.code == 0x08 || p.code == 0x09 ->
            (if (c > 0) "+" else "") + num(c, p.decimals)
        else -> num(c, p.decimals)
    }
    return numStr to unitOf(ctx, p.kind, s)
}

/**
 * Fuel economy by distance covered and fuel used. Returns a pair (value, unit),
 * or null when there is not enough distance (<0.05 km) / no fuel.
 * In km/L when that setting is on, otherwise in L/100 km.
 */
fun economy(ctx: Context, liters: Double, km: Double, s: Settings): Pair<String, String>? {
    // The limit 0.05 km is 50 m. Zero or negative fuel also gives null, which prevents division by
    // zero.
    if (km < 0.05 || liters <= 0.0) return null
    return if (s.kmPerL) {
        // For example, 100 km on 5 L gives 20.0 here, or 5.0 in the other branch.
        num(km / liters, 1) to ctx.getString(R.string.u_kmpl)
    } else {
        num((liters / km) * 100, 1) to ctx.getString(R.string.u_l100)
    }
}

/** Distance with a unit label, per language and the km/mi setting. */
fun distance(ctx: Context, km: Double, s: Settings): Pair<String, String> =
    num(convert(Kind.DIST, km, s), 1) to
        ctx.getString(if (s.miles) R.string.u_mi else R.string.u_km)

/** Formats a duration as M:SS, or as H:MM from one hour on. */
fun duration(sec: Long): String {
    // For example, 3725 s gives h=1, m=2, s=5, shown as "1:02" with the hour unit; the seconds are
    // dropped. 125 s gives "2:05".
    val h = sec / 3600
    val m = (sec % 3600) / 60
    val s = sec % 60
    // No locale is passed, so the default locale's digits are used.
    return if (h == 0L) String.format("%d:%02d", m, s)
    else String.format("%d:%02d", h, m)
}

/** Unit label for a duration — minutes below one hour, hours above. */
fun durationUnit(ctx: Context, sec: Long): String =
    ctx.getString(if (sec < 3600) R.string.u_min_sec else R.string.u_hour_min)

/** OBD protocol name from the protocol number/letter (A = J1939). */
fun protocolLabel(p: String): String = when (p) {
    "1" -> "SAE J1850 PWM"
    "2" -> "SAE J1850 VPW"
    "3" -> "ISO 9141-2 (K-Line)"
    "4" -> "ISO 14230 KWP (K-Line, 5 baud)"
    "5" -> "ISO 14230 KWP (K-Line, fast)"
    "6" -> "CAN 11/500"
    "7" -> "CAN 29/500"
    "8" -> "CAN 11/250"
    "9" -> "CAN 29/250"
    "A" -> "SAE J1939"
    else -> "Auto"
}

/** Readiness-monitor name (localized). */
fun monitorName(ctx: Context, key: String): String = ctx.getString(
    when (key) {
        "misfire" -> R.string.mon_misfire
        "fuel" -> R.string.mon_fuel
        "components" -> R.string.mon_components
        "catalyst" -> R.string.mon_catalyst
        "heated_catalyst" -> R.string.mon_heated_catalyst
        "evap" -> R.string.mon_evap
        "secondary_air" -> R.string.mon_secondary_air
        "ac" -> R.string.mon_ac
        "o2" -> R.string.mon_o2
        "o2_heater" -> R.string.mon_o2_heater
        "egr" -> R.string.mon_egr
        "nmhc" -> R.string.mon_nmhc
        "nox" -> R.string.mon_nox
        "boost" -> R.string.mon_boost
        "exhaust_sensor" -> R.string.mon_exhaust_sensor
        "pm_filter" -> R.string.mon_pm_filter
        else -> R.string.mon_components
    },
)
