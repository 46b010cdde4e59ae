package com.allelio.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.allelio.app.obd.DtcDb
import com.allelio.app.obd.Elm327
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.CancellationException

// This file is an excerpt of the ObdViewModel class. It covers asking the adapter for the
// vehicle identification number, starting identification and code reads, and relocalizing
// the stored diagnostic trouble code lists. The members it uses from other parts of the
// class are listed below.
//
//   private fun say(text: String)
//   private fun str(id: Int, vararg args: Any?): String
//   val conn: ConnState
//   var vin: String
//   var stored: List<DtcInfo>
//   var pending: List<DtcInfo>
//   var permanent: List<DtcInfo>
//   var archived: List<DtcInfo>
//   var dtcBusy: Boolean
//   private fun loadOnline()
//   val canQuickConnect: Boolean
//   fun quickConnect()
//   private fun bindCar(vin: String)
//   private suspend fun readCodes(e: Elm327)
//   val identBusy: Boolean
//   fun isDiesel(): Boolean
//   private suspend fun readIdent(e: Elm327, forceOnline: Boolean = false)
class ObdViewModel(application: Application) : AndroidViewModel(application) {

    private var elm: Elm327? = null
    private val elmLock = Mutex()

    // reads the VIN from the adapter; a new non-empty VIN is stored and bound to its car
    suspend fun askVin(): String? {
        val e = elm ?: return null
        // The adapter lock keeps this read from overlapping other adapter commands. A null reply
        // becomes an empty string, and cancellation is rethrown so the coroutine still stops.
        val v = try { elmLock.withLock { e.vin() } ?: "" }
        // a connection error here yields an empty VIN instead of failing
        catch (ex: CancellationException) { throw ex }
        catch (ex: Exception) { "" }
        // An empty or unchanged VIN keeps the stored one and skips rebinding, but the caller still
        // gets the empty result.
        if (v.isNotEmpty() && v != vin) { vin = v; bindCar(v) }
        return v
    }

    // identification on request: reconnects if there is no adapter, otherwise reads the ident online
    fun identify() {
        val e = elm
        // Without an adapter, a quick connect starts only when none is already under way. This
        // call never identifies in that case.
        if (e == null) { if (canQuickConnect && conn != ConnState.CONNECTING && conn != ConnState.INIT) quickConnect(); return }
        if (identBusy) return
        viewModelScope.launch { try { readIdent(e, forceOnline = true) } catch (ex: Exception) { say(str(50)) } }
    }

    // resolves all code lists again for the current language, brand and fuel type
    fun relocalizeCodes() {
        // The brand is derived once from the current VIN and shared by all four lists.
        val brand = DtcDb.brandOf(vin)
        stored = stored.map { DtcDb.info(it.code, Lang.code, brand, isDiesel()) }
        pending = pending.map { DtcDb.info(it.code, Lang.code, brand, isDiesel()) }
        permanent = permanent.map { DtcDb.info(it.code, Lang.code, brand, isDiesel()) }
        archived = archived.map { DtcDb.info(it.code, Lang.code, brand, isDiesel()) }
        // Runs after all four lists are replaced, so it sees the relocalized entries.
        loadOnline()
    }

    fun scanCodes() {
        val e = elm ?: return
        if (dtcBusy) return
        viewModelScope.launch {
            dtcBusy = true
            // The finally clause clears the busy flag even when the read fails.
            try { readCodes(e) } catch (ex: Exception) { say(str(50)) } finally { dtcBusy = false }
        }
    }

}
