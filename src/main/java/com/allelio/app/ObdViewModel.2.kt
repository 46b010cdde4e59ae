package com.allelio.app

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.allelio.app.obd.DtcDb
import com.allelio.app.obd.DtcInfo
import com.allelio.app.obd.DtcOnline
import com.allelio.app.obd.OnlineDtc
import com.allelio.app.obd.Readiness
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ObdViewModel(application: Application) : AndroidViewModel(application) {
    var pending: List<DtcInfo> by mutableStateOf(emptyList())
        private set
    var permanent: List<DtcInfo> by mutableStateOf(emptyList())
        private set
    var archived: List<DtcInfo> by mutableStateOf(emptyList())
        private set
    var readiness: Readiness? by mutableStateOf(null)
        private set
    var dtcBusy by mutableStateOf(false)
        private set
    var lastScan by mutableStateOf(0L)
        private set

    var freezeDtc: String? by mutableStateOf(null)
        private set

    // ── Online DTC description (translated to the app language); null/missing = keep the local text ──
    var online: Map<String, OnlineDtc> by mutableStateOf(emptyMap())
        private set
    var onlineBusy by mutableStateOf(false)
        private set
    private var onlineJob: Job? = null

    /** The online description for this code, or null when it shouldn't override the local text. */
    fun onlineFor(d: DtcInfo): OnlineDtc? {
        val o = online[d.code] ?: return null
        // A brand-specific local entry keeps its own text unless the online match has a scope.
        return if (d.brand.isEmpty() || o.scope.isNotEmpty()) o else null
    }
    /** Best title for a code = the online summary when available, else the local. */
    fun titleFor(d: DtcInfo): String {
        val o = onlineFor(d) ?: return d.title
        return when {
            // A known local title wins unless the online entry has a scope and the local
            // entry isn't brand-specific.
            d.known && (o.scope.isEmpty() || d.brand.isNotEmpty()) -> d.title
            // An empty online title falls back to the local one.
            !o.title.isEmpty() -> o.title
            else -> d.title
        }
    }
    private fun loadOnline() {
        // Codes are de-duplicated so a code that appears in several lists is requested once.
        val codes = (stored + pending + permanent + archived).map { it.code }.distinct()
        // With no codes, no request is made.
        if (codes.isEmpty()) return
        val brand = DtcDb.brandOf(vin.ifEmpty { activeCar?.vin ?: "" })
        // "iw" is the older ISO code for Hebrew, and it is normalised to "he" before the lookup.
        val lang = Lang.code.let { if (it == "iw") "he" else it }
        // Cached entries are available instantly (keeps the screen stable when you reopen the app)
        val cached = codes.mapNotNull { c -> DtcOnline.cached(c, brand, lang)?.takeIf { it.scope != "-" }?.let { c to it } }.toMap()
        online = cached
        // Cancelling the previous fetch keeps an older, slower request from overwriting the
        // results for the current codes.
        onlineJob?.cancel()
        onlineJob = viewModelScope.launch {
            onlineBusy = true
            try {
                val res = withContext(Dispatchers.IO) { DtcOnline.fetch(codes, brand, lang) }
                online = res
                // Some entries aren't in the app language yet: fetch again after a pause.
                if (res.values.any { it.lang != lang }) {
                    // There is only one retry. Its result replaces the map even if some entries
                    // are still in another language.
                    delay(20_000)
                    online = withContext(Dispatchers.IO) { DtcOnline.fetch(codes, brand, lang) }
                }
            } finally { onlineBusy = false }
        }
    }

    // ── Trip meter ──
    var tripStart by mutableStateOf(0L); private set
    var tripKm by mutableStateOf(0.0); private set
    var tripLiters by mutableStateOf(0.0); private set
    var tripMaxKmh by mutableStateOf(0.0); private set
    var tripDriveSec by mutableStateOf(0.0); private set

    // ── Sensor recording ──
    var recording by mutableStateOf(false); private set
    var recRows by mutableStateOf(0); private set
}
