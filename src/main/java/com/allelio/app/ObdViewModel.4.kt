package com.allelio.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.allelio.app.obd.Ecu
import com.allelio.app.obd.EcuNotResponding
import com.allelio.app.obd.Elm327
import com.allelio.app.obd.ObdTimeout
import com.allelio.app.obd.ObdTransport
import com.allelio.app.obd.ReadStep
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ObdViewModel(application: Application) : AndroidViewModel(application) {
    private var transport: ObdTransport? = null
    private var elm: Elm327? = null
    private var connJob: Job? = null     // running connection session
    // Last Elm327 instance; kept after the session ends.
    private var lastElm: Elm327? = null
    // Technical note on the last connection failure: exception class and message.
    private var connNote = ""

    /** Start/restart the connection — cancels the previous session. */
    fun connect(dev: FoundDevice) {
        stopScan()                 // no active scanning while connecting
        // The cancelled session's finally block closes its own transport, captured in its local t.
        connJob?.cancel()
        connJob = viewModelScope.launch {
            conn = ConnState.CONNECTING; connError = ""; connDevice = dev
            live.clear(); voltage = null; vin = ""
            val t = openTransport(ctx, dev)
            transport = t
            // Cleared per session so it never points at the previous session's adapter.
            lastElm = null
            connNote = ""
            setInitStep(""); setStage(""); setEcus(emptyList()); readSteps = emptyList()
            try {
                t.open()
                conn = ConnState.INIT
                val e = Elm327(t).also { elm = it; lastElm = it }
                // A demo device always uses protocol "0" and ignores the saved protocol setting.
                val proto = if (dev.kind == DevKind.DEMO) "0" else settings.protocol
                e.init(proto) { setInitStep(it) }
                elmVersion = e.version; protocolName = e.protocolName

                setStage(str(R.string.stg_sensors))
                supported = e.supportedPids()
                step(ReadStep("live", if (supported.isEmpty()) -1 else 1, supported.size))

                setStage(str(R.string.stg_vin))
                vin = e.vin() ?: ""
                step(ReadStep("vin", if (vin.isEmpty()) -1 else 1, 0, 0, vin))
                // Demo devices are never saved as the last used device.
                if (dev.kind != DevKind.DEMO) updateSettings {
                    it.copy(devKind = dev.kind.name, devAddress = dev.address, devName = dev.name)
                }
                // VIN — bind the car
                bindCar(vin)

                setStage(str(R.string.stg_codes))
                readCodes(e)

                setStage(str(R.string.stg_ident))
                try { readIdent(e) }
                catch (ce: CancellationException) { throw ce }
                catch (ex: Exception) {
                    // Identification is optional; go on without it.
                }

                // Module scan; if it fails, fall back to a single "other" entry.
                setStage(str(R.string.stg_ecus))
                try { scanEcus(e) }
                catch (ce: CancellationException) { throw ce }
                catch (ex: Exception) {
                    // Fallback entry with an empty address, so the module list is never left empty
                    // after a failed scan.
                    setEcus(listOf(Ecu("", "other", 0)))
                }

                setStage("")
                // Set before polling, so an exception thrown from pollLoop is reported as a
                // disconnection rather than a failed connection.
                conn = ConnState.CONNECTED     // adapter online
                startTrip()
                pollLoop(e)
            } catch (ce: CancellationException) {
                // Rethrown so a cancelled session is not reported as a failure; the finally block
                // still runs and closes this session's transport.
                throw ce
            } catch (e: EcuNotResponding) {
                // The adapter answered, but no ECU responds.
                conn = ConnState.FAILED
                connError = str(R.string.err_ecu)
            } catch (e: Exception) {
                // Keep the exception class and message for diagnostics.
                connNote = "${e.javaClass.simpleName}: ${e.message}"
                // Read before conn is overwritten with FAILED; afterwards this check would always
                // be false.
                val wasConnected = conn == ConnState.CONNECTED
                conn = ConnState.FAILED
                // Connected before and dropped later — an interruption;
                // otherwise — a failed connection.
                connError = if (wasConnected) str(R.string.err_lost)
                            else str(R.string.err_connect)
                // Append the message to a failed connection, except for timeouts.
                if (!wasConnected && e.message != null && e !is ObdTimeout) {
                    connError += "\n(${e.message})"
                }
            } finally {
                // If a session ends in the middle of recording — stop it.
                if (recording) stopRecording()
                // Runs on every exit: normal end, failure or cancellation.
                finishTrip()
                elm = null
                // lastElm is intentionally not cleared.
                t.close(); transport = null
            }
        }
    }

}
