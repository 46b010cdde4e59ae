package errors

import android.app.Application
import java.io.File

/** One scratch home and data folder and one DTC API stand-in (stubs/dtc_api.py) for all errors tests of a run. */
object TestEnv {
    val dir: File = kotlin.io.path.createTempDirectory("allelio-errors").toFile().also {
        System.setProperty("user.home", it.path)   // Downloads and Desk.dataDir land here
        Runtime.getRuntime().addShutdownHook(Thread { it.deleteRecursively() })
    }
    val app = object : Application() { override val filesDir get() = dir }

    private val api: Process by lazy {
        val p = ProcessBuilder("python3", "stubs/dtc_api.py", "--port", "0")
            .redirectError(ProcessBuilder.Redirect.DISCARD).start()
        System.setProperty("allelio.dtcApi", "http://127.0.0.1:" + p.inputStream.bufferedReader().readLine().trim())
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        p
    }

    /** Starts the stand-in once and points DtcOnline at it. */
    fun startApi() { api }
}
